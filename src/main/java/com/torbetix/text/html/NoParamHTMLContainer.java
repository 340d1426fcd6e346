package com.torbetix.text.html;

import com.torbetix.io.UtilInputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Defines HTML containers with no parameters. No parameters are output for
 * the containers, and parameters parsed with the opening tag are discarded.
 *
 */

public class NoParamHTMLContainer extends HTMLContainer {

    /**
     * Constructs a new container with the given keyword and no parameters.
     * The keyword's name will be used for opening and closing tags.
     * @param name the name to use in the container tags.
     */

    public NoParamHTMLContainer(String name) {
	super(name);
    }

    /**
     * Writes the container's opening tag. For this container, the parameters
     * are cleared first, so that none are output.
     * @param out the OutputStream to use to write the item
     * @see HTMLItem#writeOpening
     */

    protected void writeOpening(OutputStream out) throws IOException {
	// Parameters are cleared again before writing, so any added after parsing are never output
	// either.
	params.clear();
	super.writeOpening(out);
    }

    /**
     * Parses the container from the stream. This container does not
     * understand parameters, thus they are cleared after parsing.
     * @param in the stream to use to read the item.
     * @param out the stream to pass through data to
     * @param delete_ws whitespace handling flag passed to the superclass
     * @return true if item was successfully read, false if not.
     * @see HTMLContainer#parseFromStream
     */

    protected boolean parseFromStream(UtilInputStream in, OutputStream out,
				      boolean delete_ws)
      throws java.io.IOException {
	
	// The superclass parses the full opening tag, parameters included, so the stream is positioned
	// past it; the parsed parameters are only thrown away afterwards.
	boolean result = super.parseFromStream(in, out, delete_ws);
	params.clear();
	return result;
    }

}
