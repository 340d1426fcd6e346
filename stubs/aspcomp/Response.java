/*
 * Stand-in for the IIS/ASP intrinsic objects (package aspcomp): the ASP Response.
 * Written as a stream, it collects the page's output for the host to read back.
 */
package aspcomp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Response extends java.io.OutputStream
{
    private ByteArrayOutputStream out = new ByteArrayOutputStream();
    private String contentType;
    private boolean ended;

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    /** Ends the response: nothing more is written. */
    public void end()
    {
        ended = true;
    }

    public void write(int b) throws IOException
    {
        if (ended)
            throw new IOException("Response has ended");
        out.write(b);
    }

    /** Host side: what the page wrote. */
    public byte[] getOutput()
    {
        return out.toByteArray();
    }

    public String getContentType()
    {
        return contentType;
    }

    public boolean isEnded()
    {
        return ended;
    }
}
