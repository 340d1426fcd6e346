/*
 * Stand-in for the IIS/ASP intrinsic objects (package aspcomp): the ASP Request.
 * Read as a stream, it gives the request body.
 */
package aspcomp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Request extends InputStream
{
    private RequestDictionary queryString = new RequestDictionary();
    private RequestDictionary serverVariables = new RequestDictionary();
    private InputStream body;

    /**
     * Host side: a request with the given URL query string
     * (<code>name=value&amp;...</code>, URL-encoded) and body.
     */
    public Request(String query, byte[] body) throws UnsupportedEncodingException
    {
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0)
                queryString.put(URLDecoder.decode(pairs[i].substring(0, eq), "ISO-8859-1"),
                    URLDecoder.decode(pairs[i].substring(eq + 1), "ISO-8859-1"));
        }
        this.body = new ByteArrayInputStream(body);
    }

    public RequestDictionary getQueryString()
    {
        return queryString;
    }

    public RequestDictionary getServerVariables()
    {
        return serverVariables;
    }

    public int read() throws IOException
    {
        return body.read();
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        return body.read(b, off, len);
    }
}
