package com.torbetix.servlet.example;

import com.torbetix.core.ArgumentException;
import com.torbetix.protocols.http.HTTPURL;
import com.torbetix.protocols.http.URLParameters;
import com.torbetix.servlet.CLIServlet;
import com.torbetix.servlet.LookFeel;
import com.torbetix.servlet.LookFeelServlet;
import com.torbetix.servlet.Opcode;
import com.torbetix.servlet.TorbeTixServletException;
import com.torbetix.util.HtmlContext;

import java.util.Enumeration;

import javax.servlet.ServletException;

/**
 * Example of the servlet framework, run from the command line through CLIServlet.
 * Two operations: <code>op=greet-Name</code> (or an <code>op-greet-Name</code> button)
 * shows a page that greets Name and counts the session's greetings, and
 * <code>op=leave</code> redirects to /goodbye.html.
 * <p>
 * Usage: <code>GreetingServlet params...</code>, where each argument holds one
 * request's parameters (name=value&amp;...). The requests share one session.
 */
public class GreetingServlet extends LookFeelServlet {

    protected LookFeel getLookFeel() {
        return new LookFeel(new HtmlContext());
    }

    protected void doInitial(LookFeel look) throws ServletException {
    }

    protected int doOperation(Opcode op, LookFeel look) throws ServletException {
        if ("greet".equals(op.getOp())) {
            // The count is kept under "greetings" and starts from 0 when absent, so the first
            // greeting shows 1.
            int greetings = look.getObjectAsInt("greetings", 0) + 1;
            look.setObject("greetings", greetings);
            look.printHeader("Greeting");
            look.printParagraph("Hello, " + op.getParam() + " (greeting " + greetings + ")");
            look.printFooter();
            return OPRC_COMPLETED;
        }
        if ("leave".equals(op.getOp())) {
            try {
                // doOperation may throw only ServletException, so the ArgumentException from
                // HTTPURL is wrapped.
                look.setRedirect(new HTTPURL("/goodbye.html"));
            } catch (ArgumentException e) {
                throw new TorbeTixServletException(e, "Invalid redirect");
            }
            return OPRC_COMPLETED;
        }
        return OPRC_NOTDONE;
    }

    protected void doFinal(LookFeel look) throws ServletException {
    }

    public static void main(String[] args) throws Exception {
        String sessionId = null;

        for (int i = 0; i < args.length; i++) {
            // The first request starts a new session. Each later one reuses the id of the previous
            // CLIServlet, so the count carries over: arguments "op=greet-A" "op=greet-B" print
            // greeting 1, then greeting 2.
            CLIServlet cli = (sessionId == null) ? new CLIServlet() : new CLIServlet(sessionId);
            URLParameters params = new URLParameters();

            // Each argument is turned into bytes as ISO-8859-1 before parsing, so characters above
            // 0xFF cannot pass.
            params.parse(args[i].getBytes("ISO-8859-1"));
            for (Enumeration names = params.getNames(); names.hasMoreElements(); ) {
                String name = (String) names.nextElement();
                cli.setParameter(name, params.getValue(name));
            }
            new GreetingServlet().service(cli, cli);
            System.out.println();
            sessionId = cli.getId();
        }
    }
}
