package com.brivolor.io;

import com.brivolor.data.StringValue;
import com.brivolor.email.Base64Utility;

import java.io.IOException;
import java.io.Serializable;

/**
 * Holds an output type and the text that should be output on that type.
 * 
 * @see OutputType
 */
public final class OutputInputArray implements Serializable {

	static final long serialVersionUID = 7_812_048_045_932_220_736L;

	private String output = null;

	private String input = null;

	private boolean base64Encoded = false;
	
	private OutputInputArray [] children = null;

	public OutputInputArray() {
		this(null, null, null);
	}

	public OutputInputArray(String output, String input, OutputInputArray[] children) {
		this.setOutput(output);
		this.setInput(input);
		this.setChildren(children);
	}

	/**
	 * Returns the output type
	 * @return the output type
	 */
	public String getOutput() {
		return output;
	}

	/**
	 * Sets the output type
	 * @param value the value to use for the output type
	 */
	public void setOutput(String value) {
		output = value;
	}

	/**
	 * Returns the text to be output
	 * @return the text to be output
	 */
	public String getInput() {
		return input;
	}

	/**
	 * Sets the text to be output
	 * @param value the value of the text to be output
	 */
	public void setInput(String value) {
		input = value;
	}

	/**
	 * Returns whether this output input contains this value
	 * @return whether this output input contains this value
	 */
	public boolean containsOutputValue(String val) {
		return containsOutputValue(val, false);
	}

	/**
	 * Returns whether this output input contains this value, recurse if told to...
	 * @return whether this output input contains this value
	 */
	public boolean containsOutputValue(String val, boolean recurse) {
		// A null val always returns false here, even when recurse is true, so children are never
		// searched for null.
		if (val != null) {
			boolean enc = this.isBase64Encoded();
			if (enc && output != null) {
				try {
					// The decoded output is compared first; if decoding throws, the raw output is
					// still compared below.
					byte[] b = Base64Utility.decode(output);
					String newval = new String(b);
					if (newval.equals(val)) return true;
				} catch (IOException ioe) {}
			}
			// The raw output is compared even when base64Encoded is set, so an encoded or a plain
			// match both count. A null output never matches here.
			if (val.equals(output)) return true;
			if (recurse) {
				OutputInputArray [] oia = getChildren();
				if (oia != null) {
					// Depth-first: stops at the first matching descendant, and null children are
					// skipped.
					for (int i=0;i<oia.length;i++) if (oia[i]!=null&&oia[i].containsOutputValue(val, recurse)) return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns whether the contents of this OutputInput are base64 encoded...
	 * 
	 * @return Returns whether the contents of this OutputInput are base64 encoded...
	 */
	public boolean isBase64Encoded() {
		return base64Encoded;
	}

	/**
	 * Sets whether the contents of this OutputInput are base64 encoded...
	 * 
	 * @param value the value to set whether this OutputInput has base64 encoded input.
	 */
	public void setBase64Encoded(boolean value) {
		this.base64Encoded = value;
	}

	/**
	 * Gets the children of the outputinputarray, returns null if there are no children.
	 * 
	 * @return the children of the outputinputarray, returns null if there are no children.
	 */
	public OutputInputArray [] getChildren() {
		return children;
	}
	
	/**
	 * Expands all of the strings inside oia
	 * 
	 * @param newValues the input outputinputarray to have all it's subcomponents expanded
	 * @return the same outputinputarray with all strings expanded
	 */
	public static OutputInputArray [] expandStrings(OutputInputArray [] newValues) {
		
		if (newValues!=null) {
			for (int z=0;z<newValues.length;z++) {
				if (newValues[z]!=null) {
				
					String in = newValues[z].getInput();
					String out = newValues[z].getOutput();
					
					boolean enc = newValues[z].isBase64Encoded();
					
					// Entries marked base64 are left untouched, since expanding would alter the
					// encoded text. Both output and input are expanded in place, so the array
					// passed in is changed and also returned.
					if (!enc&&!enc) {
						out = StringValue.expandString(out);
						in = StringValue.expandString(in);
						
						newValues[z].setOutput(out);
						newValues[z].setInput(in);
					}
				}
			}
		}
		
		return newValues;
	}

	/**
	 * Sets the children of the outputinputarray, or sets it to null if children is null.
	 * 
	 * @param children the children of the outputinputarray or null setting children to null.
	 */
	public void setChildren(OutputInputArray[] children) {
		this.children = children;
	}
	
	/**
	 * Find the parent of an OutputInputArray from within a list of roots.
	 * 
	 * @param roots the roots of the search
	 * @param val the OutputInput to find in the tree
	 * @return the parent of val
	 */
	public static OutputInputArray findParent(OutputInputArray [] roots, OutputInputArray val) {
		OutputInputArray oi = null;
		if (roots!=null) {
			for (int i=0;i<roots.length;i++) {
				if (roots[i]!=null) {
					OutputInputArray [] cs = roots[i].getChildren();
					if (cs!=null) {
						for (int z=0;z<cs.length;z++) {
							if (cs[z]!=null) {
								// Matching uses equals, which this class does not override, so it
								// is identity: only the same instance is found, not an equal copy.
								if (cs[z].equals(val)) return roots[i];
							}
						}
						
						// Each root's direct children are checked before descending into them, so
						// a shallower parent wins over a deeper one.
						oi = findParent(cs,val);
						if (oi!=null) return oi;
					}
				}
			}
		}
		return oi;
	}
	
	/**
	 * For debugging purposes.  Returns this object in output/input format.
	 */
	@Override
	public String toString() {
		// If either field fails to decode, the stack trace is printed and the raw, still encoded
		// text is returned instead.
		if (this.base64Encoded) {
			String s1 = getOutput();
			String s2 = getInput();
			try {
				byte [] bs = Base64Utility.decode(s1);
				byte [] bs2 = Base64Utility.decode(s2);
				String s = new String(bs)+":"+new String(bs2);
				return s;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		String s = getOutput()+":"+getInput();
		   return s;
	}
	
}
