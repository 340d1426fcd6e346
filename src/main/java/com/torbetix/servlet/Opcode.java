/*
 * Holds an operation name and its string parameters, with the name in argv[0]. It is built by
 * splitting text on '-' (with an optional leading op- removed) or from request parameters, where
 * either an op value or a submit-button name beginning with op- selects the operation. It is
 * written back as a button name op-... or as an op URL value. Setters grow the array as needed.
 */
package com.torbetix.servlet;

import com.torbetix.protocols.http.URLParameters;

import java.util.Enumeration;
import java.util.StringTokenizer;

public class Opcode {

	/**
	 * Index 0 is the operation and later entries are its parameters. The array may be null or hold
	 * null entries.
	 */
	private String argv[];

	public Opcode() {
		// The default opcode holds two nulls, so toString gives [default](null).
		this((String)null, (String)null);
	}

	public Opcode(String argv[]) {
		this.argv = argv;
	}

	public Opcode(String op, String parm) {
		this(new String[] { op, parm });
	}

	public Opcode(String op, long pi) {
		this(op, String.valueOf(pi));
	}

	public Opcode(String op, String parm, String parm2) {
		this(new String[] { op, parm, parm2 });
	}

	public Opcode(String op, String parm, long pi) {
		this(new String[] { op, parm, String.valueOf(pi) });
	}

	public Opcode(String op) {
		// For example, op-del-7 and del-7 both give {del, 7}. A null op throws
		// NullPointerException.
		if(op.startsWith("op-"))
			parse(op.substring(3));
		else
			parse(op);
	}

	public Opcode(URLParameters parms, boolean allowMultiEntry) {
		this((String)null, (String)null);
		String tmp;

		// An explicit op parameter wins. Otherwise the first parameter name that makeOpcode
		// accepts is used. The chosen parameter is removed from parms. If nothing is found, the
		// opcode keeps the default two nulls.
		if((tmp=parms.getValue("op"))==null) {
			Enumeration pKeys = parms.getNames();
			tmp = null;
			while(tmp==null && pKeys.hasMoreElements()) {
				String pName = (String) pKeys.nextElement();
				if((tmp=makeOpcode(pName))!=null)
					parms.remove(pName);
			}
		} else
			parms.remove("op");

		if(tmp!=null)
			parse(tmp);
	}

	public Opcode(URLParameters parms) {
		this(parms, false);
	}

	/**
	 * Returns a new array one longer with op appended. A null candidates gives a one-element
	 * array.
	 */
	private static Opcode[] addCandidate(Opcode[] candidates, Opcode op) {
		Opcode[] tmp = null;
		int index = 1;

		if(candidates!=null)
			index += candidates.length;
		tmp = new Opcode[index];

		if(candidates!=null)
			System.arraycopy(candidates, 0, tmp, 0, candidates.length);
		tmp[index-1] = op;

		return tmp;
	}

	public static Opcode[] createPotential(ServletContext ctxt) {
		Opcode[] tmp=null;
		String opParam;

		// If op is absent, one candidate is made per accepted parameter name in enumeration order.
		// In every case a default opcode is appended last. For example, parameters op-del-7.x and
		// name give del(7) followed by [default](null).
		if((opParam=ctxt.getRequestParameter("op"))==null) {
			Enumeration pKeys = ctxt.getRequestParameterNames();

			for(; pKeys.hasMoreElements();) {
				String opName = makeOpcode((String) pKeys.nextElement());
				if(opName!=null)
					tmp = addCandidate(tmp, new Opcode(opName));
			}
		} else
			tmp = addCandidate(tmp, new Opcode(opParam));

		// add global get/post handler
		tmp = addCandidate(tmp, new Opcode());

		return tmp;
	}

	public String getButtonName() {
		// For example, {del, 7} gives op-del-7, which the String constructor parses back to {del,
		// 7}.
		return "op-" +getOpText();
	}

	public String getHrefParameter() {
		return "op=" +getOpText();
	}

	public void addURLParameter(URLParameters parms) {
		parms.addValue("op", getOpText());
	}

	public void setURLParameter(URLParameters parms) {
		parms.setValue("op", getOpText());
	}

	public String getOp() {
		return getParam(0);
	}

	public void setOp(String op) {
		allocateAndStoreArg(0, op);
	}

	public String[] getArgs() {
		return this.argv;
	}

	public String getParam(int index) {
		// An out-of-range or negative index gives null instead of throwing.
		return (argv==null || index>=argv.length || index<0) ? null : argv[index];
	}

	public String getParam() {
		return getParam(1);
	}

	public int getIntParam() throws NumberFormatException {
		return getIntParam(1);
	}
	
	public long getLongParam() throws NumberFormatException {
		return getLongParam(1);
	}

	public long getLongParam(int index) throws NumberFormatException {
		String tmp=getParam(index);
		// A missing parameter raises the same exception type as unparseable text.
		if(tmp==null)
			throw new NumberFormatException("Null parameter");
		return Long.parseLong(tmp);
	}

	public int getIntParam(int index) throws NumberFormatException {
		String tmp=getParam(index);
		if(tmp==null)
			throw new NumberFormatException("Null parameter");
		return Integer.parseInt(tmp);
	}

	public void setParam(int index, String value) {
		allocateAndStoreArg(index, value);
	}

	public void setParam(String value) {
		setParam(1, value);
	}

	public void setIntParam(int index, int value) {
		setParam(index, String.valueOf(value));
	}

	public void setIntParam(int value) {
		setIntParam(1, value);
	}

	public void setLongParam(int index, long value) {
		setParam(index, String.valueOf(value));
	}

	public void setLongParam(long value) {
		setLongParam(1, value);
	}

	public String toString() {
		String name=null;

		if(argv==null || argv.length<=0 || argv[0]==null)
			name = "[default]";
		else
			name = argv[0];

		return name +"(" +getParams(1, ",") +")";
	}

	public static boolean isOpcode(String paramName) {
		return paramName!=null && paramName.startsWith("op-");
	}

	/**
	 * Cuts the name at its first dot, so op-save.x becomes op-save. A name without a dot is
	 * returned whole. Names not starting with op- give null.
	 */
	public static String makeOpcode(String paramName) {
		String tmp=null;
		if(isOpcode(paramName)) {
			int pIndex = paramName.indexOf(".");
			if(pIndex>0)
				tmp = paramName.substring(0, pIndex);
			if(pIndex==-1)
				tmp = paramName;
		}
		return tmp;
	}

	private void parse(String op) {
		if(op==null)
			return;
		StringTokenizer opParser = new StringTokenizer(op, "-");
		int index=0, opLength=opParser.countTokens();
		
		argv = new String[opLength];
		while(opParser.hasMoreTokens()) {
			argv[index] = opParser.nextToken();
			index++;
		}
	}

	private String getOpText() {
		return getParams(0, "-");
	}

	/**
	 * Joins argv from index onward. It gives null when argv is null, the index is past the end or
	 * the starting entry is null. For example, {del, 7, x} joined from 0 with - gives del-7-x.
	 */
	private String getParams(int index, String separator) {
		if(argv==null)
			return null;
		if(index>=argv.length)
			return null;
		if(argv[index]==null)
			return null;

		StringBuffer params = new StringBuffer(argv[index]);
		index += 1;
		for(int loop=index; loop<argv.length; loop++) {
			params.append(separator);
			params.append(argv[loop]);
		}

		return params.toString();
	}

	private synchronized void allocateAndStoreArg(int index, String value) {
		if(index<0)
			return;

		// Growing copies the old entries and leaves any gaps null. For example, {a} with
		// setParam(3, z) becomes {a, null, null, z}.
		if(argv==null || index>=argv.length) {
			String[] reallocate = new String[index +1];
			if(argv!=null)
				System.arraycopy(argv, 0, reallocate, 0, argv.length);
			argv = reallocate;
		}

		argv[index] = value;
	}

}
