/*
 * Wraps a Timestamp as a date value and holds the text rules for entering and showing dates.
 * toString renders the stored day as yyyy-MM-dd and, when a display format is set, reorders it
 * through forceDateFormat; equals compares those rendered strings. The static isValid and
 * parsedDate try layouts in turn, stopping at the first that fits: a ten-character year-month-day
 * check, then the locale's FULL, LONG, MEDIUM and SHORT date formats, then six digits as yyMMdd or
 * MMddyy. parsedDate also tries two date-time patterns before the locale formats. formatDateString
 * brings loosely typed text into year-month-day order before forceDateFormat, and
 * isContextSensitiveValid judges one keystroke typed into the __/__/____ display mask.
 */
package com.brivolor.data;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateValue extends com.brivolor.data.Value
{
   static final long serialVersionUID = 887844258848450850L;


   /**
    * Null means no date; toString then returns the four-letter text null rather than a null
    * reference.
    */
   private Timestamp value = null;
   /**
    * Display pattern read by forceDateFormat, which reacts only to the lowercase tokens mm, dd and
    * yyyy; null leaves the yyyy-MM-dd rendering as it is.
    */
   private String dateFormat = null;

   public DateValue()
   {
      this((Timestamp)null);
   }

   public DateValue(Timestamp s)
   {
      setType(8);
      setValue(s);
   }

   public DateValue(Timestamp s, String dateFormat)
   {
      setType(8);
      setValue(s);
      setDateFormat(dateFormat);
   }

   public DateValue(String name, Timestamp value, String dateFormat)
   {
      type = 8;
      this.value = value;
      this.name = name;
      this.setDateFormat(dateFormat);
   }

   public DateValue(String name, Timestamp value)
   {
      setType(8);
      setValue(value);
      setName(name);
   }

   public Timestamp getValue()
   {
      return value;
   }


   public void setValue(Timestamp value)
   {
      this.value = value;
   }


   public void setDateFormat(String format)
   {
      dateFormat = format;
   }

   public String getDateFormat()
   {
      return dateFormat;
   }


   /**
    * Equality goes through toString, so only the calendar day counts and the time of day is
    * ignored. Two instances holding the same day but different display formats are unequal, and
    * two empty values are equal because both render as null.
    */
   public boolean equals(Object value)
   {
      if (value == this)
         return true;

      if (value instanceof DateValue)
      {
         DateValue sv = (DateValue) value;

         String s1 = sv.toString();
         String s2 = toString();

         if (s1 == s2)
            return true;

         if (s1 != null)
            return s1.equals(s2);
      }

      return false;
   }


   /**
    * SimpleDateFormat works in the JVM's default time zone, so the day shown for a Timestamp near
    * midnight depends on that zone.
    */
   public String toString()
   {
      if (value != null)
      {
         String DATE_FORMAT = "yyyy-MM-dd";
         SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
         String result = sdf.format(value);
         if (dateFormat != null)
         {
            // Example: a stored 2024-03-07 with format dd.mm.yyyy comes out as 07.03.2024.
            result = forceDateFormat(result, dateFormat);
         }
         return result;
      }
      return "null";
   }

   @Override
    public String getMask() {   
        // Ten characters whose slots line up with the display mask __/__/____: month at 0-1, day
        // at 3-4 and year at 6-9.
        return "##"+ String.valueOf('~') +"##"+ String.valueOf('~') +"####"; 
    }

   @Override
    public String getDisplayMask() {   
        return "__/__/____";
        
    }    

   @Override
    public boolean isContextSensitiveMaskEnabled() {   
        return true;
        
    }

   /**
    * Decides whether typing newChar at newPosition of the masked text document can still lead to a
    * valid date. The blank month and day slots are filled with placeholder digits, newChar is put
    * in, and the result goes to isValid. Only a keystroke landing on an underscore can pass.
    * document must be at least ten characters long, since the year slot is read up to offset 9.
    */
   @Override
    public boolean isContextSensitiveValid(String document, char newChar, int newPosition) {

      if (document == null) {
         return false;
      }

      String displayMask = getDisplayMask();

      boolean typeInMonth = false;
      boolean typeInDay = false;
      boolean typeInYear = false;
      
       if (newPosition >= 0 && newPosition <= 2) {
          typeInMonth = true;
       } 
       else if (newPosition >= 3 && newPosition <= 5) {
          typeInDay = true;
       } 
       else if (newPosition > 6) {
          typeInYear = true;
       }      

	   // Fixed offsets of __/__/____: month 0-1, day 3-4, year from 6 on.
	   String mo = document.substring(0, 2);
	   String da = document.substring(3, 5);
	   String yr = document.substring(6);
	   
      boolean moValid = false;
      boolean daValid = false;
      boolean yrValid = false;
      
      boolean yearHasUnderscore = false;
      
      if (mo.equals("__"))
         moValid = true;
      else {
         Integer moi = null;
         try {
            moi = new Integer(mo);
            moValid = true;
         } catch (ThreadDeath tdd) {
               throw tdd;
	     } catch (Throwable t) {
	     }
      }

      if (da.equals("__"))
         daValid = true;
      else {
         Integer dai = null;
         try {
            dai = new Integer(da);
            daValid = true;
         } catch (ThreadDeath tdd) {
               throw tdd;
	     } catch (Throwable t) {
	     }
      }

      if (yr.equals("____"))
         yrValid = true;
      else {
         Integer yri = null;
         try {
            yri = new Integer(yr);
            yrValid = true;
         } catch (ThreadDeath tdd) {
               throw tdd;
	     } catch (Throwable t) {
	     }
      }


		// Counts how many of the four year digits are still blank; below, this decides whether
		// newChar goes into the year or the whole year is swapped for a placeholder.
		int numYearUnderscores = 0;

		if (yr.charAt(0) == '_') {
			yearHasUnderscore = true;
			numYearUnderscores++;
		}
		if (yr.charAt(1) == '_') {
			yearHasUnderscore = true;
			numYearUnderscores++;
		}
		if (yr.charAt(2) == '_') {
			yearHasUnderscore = true;
			numYearUnderscores++;
		}
		if (yr.charAt(3) == '_') {
			yearHasUnderscore = true;
			numYearUnderscores++;
		}		
		      
		boolean newCharIsYearChar = false;
			
		if (newPosition >= 6 && newPosition <= 9) {
			newCharIsYearChar = true;
		}      
      
      // Any other character at newPosition means an existing digit is being overtyped, and the
      // method then returns false.
      if (document.charAt(newPosition) == '_') {
         //If the digit replaces the existing '_' will it be valid?
         
         String copy = document;
         
         // Each pass fills the first remaining underscore if it lies in the month or day slot; a
         // first underscore in the year slot matches no case and leaves copy as it is. Example:
         // 1_/__/____ with newChar 2 at 1 becomes 11/10/____, placing newChar gives 12/10/____,
         // and four blank year digits turn it into 12/10/1996.
         for (int i = 0; i < copy.length(); i++) {
         
            int documentIndex = copy.indexOf('_');
            
            switch (documentIndex) {
               case 0:
               case 1: copy = StringValue.replaceCharAt(copy, '1', documentIndex); break;
               // For the first day digit, a typed 0 is kept and the second digit then becomes 1,
               // giving 01. Any other key gives 1 here, and the second digit then becomes 0,
               // giving 10.
               case 3: if (newPosition == 3 && newChar == '0') {
                  copy = StringValue.replaceCharAt(copy, newChar, documentIndex);
               } else {
                  copy = StringValue.replaceCharAt(copy, '1', documentIndex);
               }
               break;
               case 4: if (copy.charAt(3) == '0') {
                        copy = StringValue.replaceCharAt(copy, '1', documentIndex);
                        }
                       else {
                       copy = StringValue.replaceCharAt(copy, '0', documentIndex);
                       }
                       break;
            }
         }
         // A year digit is placed only when at most one year blank remains. Otherwise the year is
         // replaced by 1996 just below, so an early year keystroke is judged on month and day
         // alone.
         if (newCharIsYearChar) {
        	 if (numYearUnderscores <= 1)
         		copy = StringValue.replaceCharAt(copy, newChar, newPosition);
         } else
        	 copy = StringValue.replaceCharAt(copy, newChar, newPosition);
         
         if (numYearUnderscores > 1) {
        	 copy = copy.substring(0,6) + "1996";
         }
         // For text in the mask's MM/dd/yyyy shape, the slash at offset 2 makes isValid's
         // ten-character check fail to parse. Acceptance therefore rests on the default locale's
         // date formats.
         if (DateValue.isValid(copy))
            return true;
      }

      return false;
   }

   /**
    * Returns true for the first layout that fits and swallows every parse failure. Text still
    * holding an underscore, i.e. an unfinished mask entry, is refused at once.
    */
   public static boolean isValid(String value) {

		value = StringValue.replaceAll(value, "-", "/");
		value = StringValue.replaceAll(value, ".", "/");		
		
		if (value.indexOf("_") >= 0)
			return false;		
		
		//quick check
		if (value.length() == 10) {
			// Fields are read by offset, and the characters at 4 and 7 are never checked. The
			// ranges are month 1-12 and day 1-31 only, so 2024/02/31 passes while 2024/13/01 falls
			// through to the locale formats.
			try {
				String yr = value.substring(0, 4);
				String mo = value.substring(5, 7);
				String da = value.substring(8);

				int day = (new Integer(da)).intValue();
				int year = (new Integer(yr)).intValue();
				int month = (new Integer(mo)).intValue();

				boolean ok = false;

				if (day <= 31 && day >= 1 && month <= 12 && month >= 1) {
					ok = true;
				}

				if (ok) {
					String newValue = mo + "/" + da + "/" + yr;					
					return true;
				}
			} catch (ThreadDeath tdd) {
				 // ThreadDeath is rethrown so that stopping the thread still works; any other
				 // Throwable just means this layout did not fit.
				 throw tdd;
			} catch (Throwable e) {
			}
		}   

      //first try to parse it as a date field
      try {

         // The default locale's formats are tried from FULL down to SHORT, each non-lenient, so a
         // date such as 31 February is rejected rather than rolled forward.
         DateFormat df = DateFormat.getDateInstance(java.text.DateFormat.FULL);
         //don't allow irregular dates.
         df.setLenient(false);
         Date date = df.parse(value);

         return true;
         
      } catch (ThreadDeath tdd) {
         throw tdd;
      } catch (Throwable t) {
      }

      try {
      
         DateFormat df = DateFormat.getDateInstance(java.text.DateFormat.LONG);
         //don't allow irregular dates.
         df.setLenient(false);
         Date date = df.parse(value);
         
         return true;
      
      } catch (ThreadDeath tdd) {
            throw tdd;
	  } catch (Throwable t) {
	  }

      try {

         DateFormat df = DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
         //don't allow irregular dates.
         df.setLenient(false);
         Date date = df.parse(value);

         return true;
      
      } catch (ThreadDeath tdd) {
            throw tdd;
	  } catch (Throwable t) {
	  }

      try {

         DateFormat df = DateFormat.getDateInstance(java.text.DateFormat.SHORT);
         //don't allow irregular dates.
         df.setLenient(false);
         Date date = df.parse(value);

         return true;
      
      } catch (ThreadDeath tdd) {
            throw tdd;
	  } catch (Throwable t) {
	  }
	  
     //six digits: try yyMMdd, then MMddyy
		if (value.length() == 6) {
			String yr = null;
			String mo = null;
			String da = null;

			boolean ambig = true;

			// Two passes: the first reads yyMMdd, then ambig flips and the second reads MMddyy.
			// Example: 123199 fails as month 31 and then passes as 12/31/99. The year must parse,
			// but any two digits are accepted.
			for (int z = 0; z < 2; z++) {
				try {

					if (ambig) {
						yr = value.substring(0, 2);
						mo = value.substring(2, 4);
						da = value.substring(4);
					} else {
						mo = value.substring(0, 2);
						da = value.substring(2, 4);
						yr = value.substring(4);
					}
               Integer moi = new Integer(mo);
               
					int day = (new Integer(da)).intValue();
					int year = (new Integer(yr)).intValue();
					int month = (new Integer(mo)).intValue();

					boolean ok = false;

					if (day <= 31 && day >= 1 && month <= 12 && month >= 1) {
						ok = true;
					}

					if (ok) {
						String newValue = mo + "/" + da + "/" + yr;						
						return true;
					}
				} catch (ThreadDeath tdd) {
					 throw tdd;
				} catch (Throwable e) {
				}            
            ambig = !ambig;
			}
		}   	

		

      // Reached when no layout fits, which includes any text whose length is neither 10 nor 6 and
      // that the locale formats reject.
      return false;
   }


	/**
	 * Uses the same layouts as isValid but returns the Date of the first one that fits. It returns
	 * null on null input, an unfinished mask entry or no match. It also tries yyyy-MM-dd HH:mm:ss
	 * and yyyy-MM-dd HH:mm first, returned as Timestamp, so it can yield a date for text that
	 * isValid refuses.
	 */
	public static Date parsedDate(String value) {
      
      if (value == null) return null;

		value = StringValue.replaceAll(value, "-", "/");
		value = StringValue.replaceAll(value, ".", "/");		
	
      if (value.indexOf("_") >= 0)
         return null;

		//quick check
		if (value.length() == 10) {
			try {
				String yr = value.substring(0, 4);
				String mo = value.substring(5, 7);
				String da = value.substring(8);

				int day = (new Integer(da)).intValue();
				int year = (new Integer(yr)).intValue();
				int month = (new Integer(mo)).intValue();
				// Calendar months start at 0, so January, 1, becomes 0 here. The range check just
				// below is on this 0-based month.
				month--;

				boolean ok = false;

				if (day <= 31 && day >= 1 && month <= 11 && month >= 0) {
					ok = true;
				}

				if (ok) {
                  Calendar cal = Calendar.getInstance();                                     
                  // Cleared first, so the time of day is midnight as with the other date forms.
                  cal.clear();
                  cal.set(year, month, day);                  
                  Date dt = cal.getTime();
                  
					return dt;
				}
			} catch (ThreadDeath tdd) {
				 throw tdd;
			} catch (Throwable e) {
			}
		}   

      try {
         // Slashes are turned back into dashes for these patterns, which keep SimpleDateFormat's
         // default lenient setting. DateFormat.parse(String) ignores text after the match, so a
         // suffix after the seconds does not stop it.
         SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
         Date parsedDate = dateFormat.parse(StringValue.replaceAll(value, "/", "-"));
         Timestamp ret = new Timestamp(parsedDate.getTime());
         return ret;
      } catch (ThreadDeath tdd) {
         throw tdd;
		} catch (Throwable t) {
         try {
            // Second try without seconds, e.g. 2024-03-07 14:30.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date parsedDate = dateFormat.parse(StringValue.replaceAll(value, "/", "-"));
            Timestamp ret = new Timestamp(parsedDate.getTime());
            return ret;
         } catch (ThreadDeath tdd) {
            throw tdd;
		   } catch (Throwable t2) {
         }
		}
		
      //then try to parse it as a date field
      try {

         DateFormat df = DateFormat.getDateInstance(java.text.DateFormat.FULL);
         //don't allow irregular dates.
         df.setLenient(false);
         return df.parse(value);         

      } catch (ThreadDeath tdd) {
			 throw tdd;
		} catch (Throwable t) {
		}

      try {

         DateFormat df = DateFormat.getDateInstance(java.text.DateFormat.LONG);
         //don't allow irregular dates.
         df.setLenient(false);
         return df.parse(value);
         
      } catch (ThreadDeath tdd) {
			 throw tdd;
		} catch (Throwable t) {
		}

      try {

         DateFormat df = DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
         //don't allow irregular dates.
         df.setLenient(false);
         return df.parse(value);
         
      } catch (ThreadDeath tdd) {
			 throw tdd;
		} catch (Throwable t) {
		}

      try {

         DateFormat df = DateFormat.getDateInstance(java.text.DateFormat.SHORT);
         //don't allow irregular dates.
         df.setLenient(false);
         return df.parse(value);
         
      } catch (ThreadDeath tdd) {
			 throw tdd;
		} catch (Throwable t) {
		}

		//six digits: try yyMMdd, then MMddyy
		if (value.length() == 6) {
			String yr = null;
			String mo = null;
			String da = null;

			boolean ambig = true;

			// Same two passes as in isValid: yyMMdd first, then MMddyy.
			for (int z = 0; z < 2; z++) {
				try {

					if (ambig) {
						yr = value.substring(0, 2);
						mo = value.substring(2, 4);
						da = value.substring(4);
					} else {
						mo = value.substring(0, 2);
						da = value.substring(2, 4);
						yr = value.substring(4);
					}
               Integer moi = new Integer(mo);
               
					int day = (new Integer(da)).intValue();
					int year = (new Integer(yr)).intValue();
					int month = (new Integer(mo)).intValue();
					

					boolean ok = false;

					if (day <= 31 && day >= 1 && month <= 12 && month >= 1) {
						ok = true;
					}

					if (ok) {
						String newValue = mo + "/" + da + "/" + yr;
                  // The deprecated Date(int,int,int) constructor takes the year minus 1900 and a
                  // 0-based month. A two-digit year is in the 2000s, so "010203" yields 2001-02-03.
                  Date dt = new Date(year + 100, month - 1, day);
						return dt;
					}
				} catch (ThreadDeath tdd) {
					 throw tdd;
				} catch (Throwable e) {
				}            
            ambig = !ambig;
			}
		}   	     

      // formatDateString treats this null as no date and moves on to stripping non-digits.
      return null;
   }


   /**
    * forceDateFormat reads its input as year-month-day, so the requested order comes out only when
    * dateFormat is null or yyyy-mm-dd and toString has not already reordered the text.
    */
   public String getStringValue(String format) {
      return forceDateFormat(toString(), format);
   }
   
   /**
    * Rearranges a ten-character year-month-day string into the order in which the lowercase tokens
    * mm, dd and yyyy appear in format, copying the format's separators. A value of any other
    * length, or a format lacking one of the three tokens, such as uppercase MM, comes back
    * unchanged.
    */
   private static String forceDateFormat(String value, String format) {
      
      if (format == null || value == null) {
         return value;
      }
      // The comparison ignores case, so YYYY-MM-DD also returns the value untouched.
      if (format.equalsIgnoreCase("yyyy-mm-dd")) {
         return value;
      }
      if (value.length() == 10) {
      		String yr = value.substring(0, 4);
      		String mo = value.substring(5, 7);
      		String da = value.substring(8);   
     		
            StringBuilder r = new StringBuilder();
            
      		int mm = format.indexOf("mm");
      		int dd = format.indexOf("dd");
      		int yyyy = format.indexOf("yyyy");
      		String one = null;
      		String two = null;
      		String three = null;
            
             String oneChars = "";
             String twoChars = "";
             String threeChars = "";
      		
             int pos = 0; 
            boolean lastWasNumber = false;      
      		
             // Separator characters are bucketed by how many field runs come before them. After
             // the first run they go into oneChars and after the second into twoChars. Leading
             // text and anything after the third run go into threeChars, which is appended last.
             for (int i = 0; i < format.length(); i++) {
            	char c = format.charAt(i);
            	
            	if (c != 'm' && c != 'd' && c != 'y') {          
            		if (lastWasNumber) {
            		        pos++;
            		}           
                    lastWasNumber = false;       

            		if (pos == 1) {
            			oneChars = oneChars + String.valueOf(c);
            		} else if (pos == 2) {
            			twoChars = twoChars + String.valueOf(c);
            		} else {
            			threeChars = threeChars + String.valueOf(c);
            		}
            	} else {
            		lastWasNumber = true;            	
             	}
             }

             // Whichever token index is smallest picks the first field, and the next smallest
             // picks the second. Example: 2024-03-07 with dd.mm.yyyy has dd 0, mm 3 and yyyy 6,
             // and the separators are . and ., so the output is 07.03.2024.
             if (mm >= 0 && dd >= 0 && yyyy >= 0) {
            	 if (yyyy < mm && yyyy < dd) {
            		 one = yr;
            		 if (mm < dd) {
            			 two = mo;
            			 three = da;
            		 } else {
            			 two = da;
            			 three = mo;      				 
            		 }
            	 }
            	 if (mm < yyyy && mm < dd) {
            		 one = mo;
            		 if (dd < yyyy) {
            			 two = da;
            			 three = yr;
            		 } else {
            			 two = yr;
            			 three = da;
            		 }
            	 }
            	 if (dd < yyyy && dd < mm) {
            		 one = da;
            		 if (mm < yyyy) {
            			 two = mo;
            			 three = yr;
            		 } else {
            			 two = yr;
            			 three = mo;
            		 }
            	 }
            	 
            	 r.append(one);
            	 if (oneChars.length() > 0)
                	 r.append(oneChars);
            	 r.append(two);
            	 if (twoChars.length() > 0)
                	 r.append(twoChars);            	 
            	 r.append(three);
            	 if (threeChars.length() > 0)
                	 r.append(threeChars);            	 
            	 
                 
            	 value = r.toString();
             }

      
      }
      return value;
   }   


	/**
	 * With no display format, the result stays in year-month-day order.
	 */
	public static String formatDateString(String value) {
		return formatDateString(value, null);
	}

	/**
	 * The same pattern also serves as orgDateFormat, the hint for which field the input starts
	 * with.
	 */
	public static String formatDateString(String value, String dateFormat) {
		return formatDateString(value, dateFormat, dateFormat);
	}
   

	/**
	 * Brings typed or stored date text into year-month-day order and then applies dateFormat
	 * through forceDateFormat. orgDateFormat only tells the ten-character path whether the input
	 * starts with the day. Lengths 10 and 8 always return a string, with underscores standing for
	 * non-digit characters when nothing parses. Other lengths go through parsedDate and, failing
	 * that, one retry on their digits alone.
	 */
	public static String formatDateString(String value, String dateFormat, String orgDateFormat) {

      if (value == null) return null;
      
      String orgValue = value;

      // Anything past ten characters, such as a time part, is dropped, so 2024-03-07 14:30:00 is
      // handled as 2024-03-07.
      if (value.length() > 10) {
         value = value.substring(0,10);
      }
      
      //yyyy-mm-dd first
      if (value.length() == 10) {
      
			// Either range test is enough, day 1-31 or month 1-12, provided all three fields parse
			// as integers. The text then goes on with its own separators.
			try {
				String yr = value.substring(0, 4);
				String mo = value.substring(5, 7);
				String da = value.substring(8);
				int day = (new Integer(da)).intValue();
				int year = (new Integer(yr)).intValue();
				int month = (new Integer(mo)).intValue();
				boolean ok = false;
				if (day <= 31 && day >= 1) {
					ok = true;
				} else if (month <= 12 && month >= 1) {
					ok = true;
				}
				if (ok) {
					return forceDateFormat(value, dateFormat);
				}
			} catch (ThreadDeath tdd) {
				 throw tdd;
			} catch (Throwable e) {
			}
		
			// The second chance reads the ten characters day-first when orgDateFormat starts with
			// dd and month-first otherwise, then rebuilds yr-mo-da. Example: 03/07/2024 with
			// dd/mm/yyyy becomes 2024-07-03, which forceDateFormat turns back into 03/07/2024.
			if (orgDateFormat != null && orgDateFormat.indexOf("mm") != 0) {
         if (orgDateFormat != null && orgDateFormat.indexOf("dd") == 0) {
		   	try {
		   	   String da = value.substring(0, 2);
		   	   String mo = value.substring(3, 5);
		   	   String yr = value.substring(6);
		   	   
		   	   int day = (new Integer(da)).intValue();
		   	   int year = (new Integer(yr)).intValue();
		   	   int month = (new Integer(mo)).intValue();
		   	   
		   	   boolean ok = false;
		   	   
		   	   if (day <= 31 && day >= 1) {
		   	      ok = true;
		   	   } else if (month <= 12 && month >= 1) {
		   	      ok = true;
		   	   }
		   	   
		   	   if (ok) {
                  return forceDateFormat(yr + "-" + mo + "-" + da, dateFormat);
		   	   }                               
		   	} catch (ThreadDeath tdd) {
		   		 throw tdd;
		   	} catch (Throwable e) {
		   	}
		   } else {
		   	try {
		   	   String mo = value.substring(0, 2);
		   	   String da = value.substring(3, 5);
		   	   String yr = value.substring(6);
		   	   
		   	   int day = (new Integer(da)).intValue();
		   	   int year = (new Integer(yr)).intValue();
		   	   int month = (new Integer(mo)).intValue();
		   	   
		   	   boolean ok = false;
		   	   
		   	   if (day <= 31 && day >= 1) {
		   	      ok = true;
		   	   } else if (month <= 12 && month >= 1) {
		   	      ok = true;
		   	   }
		   	   
		   	   if (ok) {
                  return forceDateFormat(yr + "-" + mo + "-" + da, dateFormat);
		   	   }                               
		   	} catch (ThreadDeath tdd) {
		   		 throw tdd;
		   	} catch (Throwable e) {
		   	}
		   }
		   } else {
		   	// A null orgDateFormat, or one starting with mm, reads the text month-first.
		   	try {
		   	   String mo = value.substring(0, 2);
		   	   String da = value.substring(3, 5);
		   	   String yr = value.substring(6);
		   	   
		   	   int day = (new Integer(da)).intValue();
		   	   int year = (new Integer(yr)).intValue();
		   	   int month = (new Integer(mo)).intValue();
		   	   
		   	   boolean ok = false;
		   	   
		   	   if (day <= 31 && day >= 1) {
		   	      ok = true;
		   	   } else if (month <= 12 && month >= 1) {
		   	      ok = true;
		   	   }
		   	   
		   	   if (ok) {
                  return forceDateFormat(yr + "-" + mo + "-" + da, dateFormat);
		   	   }                               
		   	} catch (ThreadDeath tdd) {
		   		 throw tdd;
		   	} catch (Throwable e) {
		   	}
		   }      

			// Last resort for ten characters: keeps the year, month and day slots and puts an
			// underscore for any other character. A dash is also kept in the year and day slots.
			// Example: 20x4-03-07 becomes 20_4-03-07.
			StringBuffer sb = new StringBuffer();
			for (int z = 0; z < 4; z++) {
			   char c = value.charAt(z);
			   if ((c >= '0' && c <= '9') || c == '-') {
			      sb.append(c);
			   } else {
			      sb.append("_");
			   }
			}
			sb.append("-");
			for (int z = 5; z < 7; z++) {
			   char c = value.charAt(z);
			   if ((c >= '0' && c <= '9')) {
			      sb.append(c);
			   } else {
			      sb.append("_");
			   }
			}
			sb.append("-");
			for (int z = 8; z < 10; z++) {
			   char c = value.charAt(z);
			   if ((c >= '0' && c <= '9') || c == '-') {
			      sb.append(c);
			   }
			   else {
			      sb.append("_");
			   }
			}
         
         return forceDateFormat(sb.toString(), dateFormat);
		
		} else if (value.length() == 8) {
		   //all digits: MMddyyyy
		   
		   try {
             // The Long parse acts as a digits check; the eight characters are then read as
             // MMddyyyy, so 07032024 becomes 2024-07-03.
             Long yr = new Long(value);
   		   	   String mo = value.substring(0, 2);
   		   	   String da = value.substring(2, 4);
   		   	   String yr2 = value.substring(4);
                return forceDateFormat(yr2 + "-" + mo + "-" + da, dateFormat);
		   } catch (ThreadDeath tdd) {
			 throw tdd;
		   } catch (Throwable e) {}
		   
		   //assume year is at the end
		   try {
		   	   // Otherwise the text is read as MM?dd?yy with the two-digit year placed in the
		   	   // 2000s, so 07/03/24 becomes 2024-07-03.
		   	   String mo = value.substring(0, 2);
		   	   String da = value.substring(3, 5);
		   	   String yr = value.substring(6);
		   	   
		   	   int day = (new Integer(da)).intValue();
		   	   int year = (new Integer(yr)).intValue();
		   	   int month = (new Integer(mo)).intValue();
		   	   
		   	   boolean ok = false;
		   	   
		   	   if (day <= 31 && day >= 1) {
		   	      ok = true;
		   	   } else if (month <= 12 && month >= 1) {
		   	      ok = true;
		   	   }
		   	   
		   	   if (ok) {
                 return forceDateFormat("20" + yr + "-" + mo + "-" + da, dateFormat);
		   	   }                               
		   } catch (ThreadDeath tdd) {
		   		 throw tdd;
		   } catch (Throwable e) {
		   }

			// Fallback in the same 20yy-MM-dd order, with underscores for non-digit characters.
			StringBuffer sb = new StringBuffer();
			sb.append("20");
			for (int z = 6; z < 8; z++) {
			   char c = value.charAt(z);
			   if ((c >= '0' && c <= '9') || c == '-') {
			      sb.append(c);
			   } else {
			      sb.append("_");
			   }
			}
			sb.append("-");
			for (int z = 0; z < 2; z++) {
			   char c = value.charAt(z);
			   if ((c >= '0' && c <= '9')) {
			      sb.append(c);
			   } else {
			      sb.append("_");
			   }
			}
			sb.append("-");
			for (int z = 3; z < 5; z++) {
			   char c = value.charAt(z);
			   if ((c >= '0' && c <= '9')) {
			      sb.append(c);
			   }
			   else {
			      sb.append("_");
			   }
			}
         
         return forceDateFormat(sb.toString(), dateFormat);
		   
		   
		} else {
			//could be invalid, but could be valid.  Could be a timestamp as well.

			Date dt = DateValue.parsedDate(orgValue);
			// Only lengths 0-7 and 9 reach here, since longer text was cut to ten. A parsed date
			// is rendered through a temporary DateValue so that toString applies dateFormat.
			if (dt != null) {
				DateValue dv = new DateValue(new Timestamp(dt.getTime()));
				dv.setDateFormat(dateFormat);
				return dv.toString();
			}

			boolean hasChars = false;

			StringBuilder sb = new StringBuilder();
			for (int z = 0; z < value.length(); z++) {
				char c = value.charAt(z);
				if ((c >= '0' && c <= '9')) {
					sb.append(c);
				} else {
					//invalid
					hasChars = true;
				}
			}
			// Non-digits are stripped and the call is retried once with no display format. A
			// digits-only string sets no flag, so the recursion stops after one level.
			if (hasChars) {
				return formatDateString(sb.toString());
			}
		}

		// Reached only from the branch above, when neither parsedDate nor the digits-only retry
		// produced a result.
		return null;
	}
   
   

   /**
    * Command-line check: prints args[0] as epoch milliseconds via parsedDate. When that fails,
    * including a null result that makes getTime throw, it reads the argument as milliseconds
    * instead and prints that day as yyyy-MM-dd.
    */
   static public void main(String[] args) {
   	
   	   try {
   	        Date dv = parsedDate(args[0]);
   		    long time = dv.getTime();
           System.out.println(time);
   			   
        } catch (Exception ex) { 

   	   try {
   			long time = Long.parseLong(args[0]);
		   	Timestamp d = new Timestamp(time);
		   	DateValue dvv = new DateValue(d);
		   	System.out.println(dvv.toString());               
        } catch (Exception ex2) {
        	System.out.println("Error.  Cannot convert '" + args[0] + "' to a date or millisecond.");
        }        
      } 	
   }   
   
   
}
