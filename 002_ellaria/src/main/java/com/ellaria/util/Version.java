package com.ellaria.util;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/*********************************************************************************************************************************
** This class maintains version numbers in the same format as product version numbers.
**
**********************************************************************************************************************************
*/
public class Version implements Comparable<Version> {

   // Comparision result return values.
   public static final int EQUAL = 0;

   public static final int GREATER = 1;

   public static final int LESS = -1;

   // Element indexes.
   public static final short MAJOR = 0;

   public static final short MINOR = 1;

   public static final short PATCH = 2;

   public static final short BUILD = 3;

   private static final String CORRECT_FORMAT =
            "Version {0} could not be parsed. The correct format is x.x.x.x with an optional preceeding letter, where x is any positive integer.";

   private static final int MAX_TOKENS = 4;

   private ArrayList<Integer> mVerAry = new ArrayList<Integer>();
   private String mDelimiter = ".";

   /**
    ** Default Constructor.
    **/
   public Version() {
      super();
   }

   /**
    ** Copy Constructor.
    **/
   public Version(Version pOther) {
      super();
      mDelimiter = pOther.mDelimiter;
      // Integer is immutable, so the two instances share no state that either can change.
      for (int i = 0; i < pOther.mVerAry.size(); i++)
         mVerAry.add(pOther.mVerAry.get(i));
   }

   /**
    * Constructor with delimiter.
    * 
    * @throws ParseException
    */
   public Version(String pStrVersion, String pDelimiter) throws ParseException {
      super();
      if ((pStrVersion == null) || (pDelimiter == null) || (pStrVersion.length() == 0))
         throw new ParseException(formatError(pStrVersion), 0);

      // Lose any preceeding letters, if any.
      if ((pStrVersion.charAt(0) < '0') || (pStrVersion.charAt(0) > '9'))
         pStrVersion = pStrVersion.substring(1);

      mDelimiter = pDelimiter;

      // Every character of the delimiter separates tokens, and empty tokens are skipped, so "1..2"
      // reads as 1.2.0.0.
      StringTokenizer st = new StringTokenizer(pStrVersion, mDelimiter);
      // More than four tokens are rejected before any parsing, with the error offset set to
      // MAX_TOKENS.
      if (st.countTokens() > MAX_TOKENS)
         throw new ParseException(formatError(pStrVersion), MAX_TOKENS);

      int i = 0;
      try {
         while (st.hasMoreTokens()) {
            // i++ runs before parseInt, so on failure i is one past the bad token: "1.x" reports
            // offset 2.
            mVerAry.add(i++, Integer.valueOf(Integer.parseInt(st.nextToken())));
         }
      }
      catch (Exception digitParseException) {
         throw new ParseException(formatError(pStrVersion), i);
      }

      // Pad missing elements with zero.
      while (mVerAry.size() < MAX_TOKENS)
         mVerAry.add(0);
   }

   /**
    * Constructor
    * 
    * @throws ParseException
    */
   public Version(String pStrVersion) throws ParseException {
      this(pStrVersion, ".");
   }

   public String getDelimiter() {
      return mDelimiter;
   }

   public void setDelimiter(String pDelimiter) {
      mDelimiter = pDelimiter;
   }

   public int getMajor() {
      return mVerAry.get(MAJOR);
   }

   public void setMajor(int pMajor) {
      mVerAry.set(MAJOR, pMajor);
   }

   public int getMinor() {
      return mVerAry.get(MINOR);
   }

   public void setMinor(int pMinor) {
      mVerAry.set(MINOR, pMinor);
   }

   public int getPatch() {
      return mVerAry.get(PATCH);
   }

   public void setPatch(int pPatch) {
      mVerAry.set(PATCH, pPatch);
   }

   public int getBuild() {
      return mVerAry.get(BUILD);
   }

   public void setBuild(int pBuild) {
      mVerAry.set(BUILD, pBuild);
   }

   /**
    ** Compare this object to the specified object to determine the relative order of the two. Returns EQUAL, GREATER, LESS.
    **/
   public int compareAll(Version pOther) {
      // A null version ranks below any version.
      if (pOther == null)
         return Version.GREATER;

      // Compare each element in the version array.
      ArrayList<Integer> other = pOther.mVerAry;
      int n = Math.max(mVerAry.size(), other.size());
      int diff = 0;
      int thisPart;
      int otherPart;
      for (int i = 0; (diff == 0) && i < n; i++) {
         if (i < other.size())
            otherPart = other.get(i);
         else
            otherPart = 0;

         if (i < mVerAry.size())
            thisPart = mVerAry.get(i);
         else
            thisPart = 0;

         // signum maps the difference onto LESS, EQUAL or GREATER.
         diff = Integer.signum((thisPart) - (otherPart));
      }

      return diff;

   }

   /**
    ** Compare this object to the specified object up to the build element. Returns EQUAL, GREATER, LESS.
    **/
   @Override
   public int compareTo(Version pOther) {
      return compareTo(pOther, BUILD);
   }

   /**
    ** Compares up to the given version element.
    **/
   public int compareTo(Object pOther, int pUpTo) {
      // Throws ClassCastException when pOther is not a Version.
      Version other = (Version) pOther;

      // Constrain the comparison to the lowest element of either.
      if (pUpTo >= (mVerAry.size() - 1))
         pUpTo = mVerAry.size() - 1;
      if (pUpTo >= (other.mVerAry.size() - 1))
         pUpTo = other.mVerAry.size() - 1;

      if (!mVerAry.get(MAJOR).equals(other.mVerAry.get(MAJOR)) || (pUpTo == MAJOR))
         return compareSize(compareDigits(mVerAry.get(MAJOR), other.mVerAry.get(MAJOR)), other.mVerAry.size());

      if (!mVerAry.get(MINOR).equals(other.mVerAry.get(MINOR)) || (pUpTo == MINOR))
         return compareSize(compareDigits(mVerAry.get(MINOR), other.mVerAry.get(MINOR)), other.mVerAry.size());

      if (!mVerAry.get(PATCH).equals(other.mVerAry.get(PATCH)) || (pUpTo == PATCH))
         return compareSize(compareDigits(mVerAry.get(PATCH), other.mVerAry.get(PATCH)), other.mVerAry.size());

      // The build element is compared on its own, without the size tie-break.
      return compareDigits(mVerAry.get(BUILD), other.mVerAry.get(BUILD));
   }

   /**
    * Breaks a tie by element count, so the longer list ranks greater; lists built by the string
    * constructor both have four elements and stay equal.
    */
   private int compareSize(int result, int otherSize) {
      // If all else is equal, the shorter number is the substantially different, less than.
      if (result == EQUAL) {
         if (mVerAry.size() == otherSize)
            result = 0;
         else if (mVerAry.size() > otherSize)
            result = 1;
         else
            result = -1;
      }

      return result;
   }

   /**
    ** Compare this object to the specified object and return true if they are equal.
    **/
   public boolean equals(Version pOther) {
      // Just reuse compareTo for this.
      return (compareTo(pOther) == EQUAL);
   }

   /**
    ** Compare this object to the specified object and return true if they are equal.
    **/
   @Override
   public boolean equals(Object pOther) {
      // instanceof is false for null, so the null test adds no extra case.
      if ((pOther != null) && (pOther instanceof Version))
         // Just reuse compareTo for this.
         return equals((Version) pOther);
      else
         return false;
   }

   /**
    ** Returns a hash code consistent with equals, built from the elements up to the build element.
    **/
   @Override
   public int hashCode() {
      int h = 17;
      for (int i = 0; (i < mVerAry.size()) && (i <= BUILD); i++)
         h = 31 * h + mVerAry.get(i);
      return h;
   }

   public boolean greater(Version pOther) {
      return (compareTo(pOther) == GREATER);
   }

   public boolean greaterOrEquals(Version pOther) {
      // compareTo runs up to twice here.
      return (compareTo(pOther) == GREATER || compareTo(pOther) == EQUAL);
   }

   public boolean less(Version pOther) {
      return (compareTo(pOther) == LESS);
   }

   public boolean lessOrEquals(Version pOther) {
      return (compareTo(pOther) == LESS || compareTo(pOther) == EQUAL);
   }

   /**
    * Format custom error messages.
    */
   private String formatError(String pVersion) {
      return MessageFormat.format(CORRECT_FORMAT, pVersion);
   }

   /**
    * Compare individual digits of the dot-delimited version number.
    */
   private int compareDigits(int pFirst, int pSecond) {
      if (pFirst > pSecond)
         return GREATER;
      else if (pFirst < pSecond)
         return LESS;
      else
         return EQUAL;
   }

   /**
    * Returns all four elements, dot-delimited.
    */
   @Override
   public String toString() {
      return toString(BUILD);
   }

   /**
    * Always joins elements with '.', whatever mDelimiter holds; any pUpTo other than MAJOR, MINOR
    * or PATCH prints all four elements.
    */
   public String toString(int pUpTo) {
      String ver = null;
      switch (pUpTo) {
         case MAJOR:
            ver = Integer.toString(mVerAry.get(0));
            break;

         case MINOR:
            ver = Integer.toString(mVerAry.get(0)) + '.' + Integer.toString(mVerAry.get(1));
            break;

         case PATCH:
            ver = Integer.toString(mVerAry.get(0)) + '.' + Integer.toString(mVerAry.get(1)) + '.' + Integer.toString(mVerAry.get(2));
            break;

         default:
            ver = Integer.toString(mVerAry.get(0)) + '.' + Integer.toString(mVerAry.get(1)) + '.' + Integer.toString(mVerAry.get(2)) + '.'
                     + Integer.toString(mVerAry.get(3));
            break;
      }

      return ver;
   }
}
