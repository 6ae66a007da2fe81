/*
 * Parses version strings such as "v1.2.3" into four integer parts, then compares, prints and edits
 * them. createVersion builds an empty instance through the private constructor and fills it with
 * initialize. initialize strips one leading non-digit, splits on the delimiter, parses each token
 * and pads with zeros, so every parsed or copied instance holds exactly four parts. compareTo and
 * the equals, greater and less helpers all rest on the depth-limited compareTo(Object, int), while
 * compareAll walks every part on its own.
 */
package com.ellaria.util;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class Version implements Comparable<Version>
{
    /**
     * These are the results compareSize returns. compareDigits and compareAll give the same three
     * values, so callers can test compareTo results against 1, 0 and -1 directly.
     */
    public static final int EQUAL = 0;
    public static final int GREATER = 1;
    public static final int LESS = -1;

    /**
     * These are indexes into mVerAry, and they also serve as the depth argument to
     * compareTo(Object, int) and toString(int).
     */
    public static final short MAJOR = 0;
    public static final short MINOR = 1;
    public static final short PATCH = 2;
    public static final short BUILD = 3;

    private static final String CORRECT_FORMAT = "Version {0} could not be parsed. "
                                                 + "The correct format is x.x.x.x with an optional preceding letter, where x is any positive integer.";

    /**
     * This is the upper bound on tokens and also the length shorter inputs are padded to, so "2.7"
     * becomes 2.7.0.0.
     */
    private static final int MAX_TOKENS = 4;

    /**
     * Holds the parts in MAJOR, MINOR, PATCH, BUILD order.
     */
    private ArrayList<Integer> mVerAry = new ArrayList<Integer>();
    /**
     * Set during the parse; changing it later affects only getDelimiter, not parsing or toString
     * output.
     */
    private String mDelimiter = ".";

    /**
     * Private so that instances come only from createVersion or the copy constructor, which fill
     * the list; the getters would throw IndexOutOfBoundsException on an empty list.
     */
    private Version()
    {
    }

    public Version(Version pOther)
    {
        mDelimiter = pOther.mDelimiter;
        // Copies the list, so setters on the copy leave pOther unchanged.
        mVerAry    = new ArrayList<Integer>(pOther.mVerAry);
    }

    private void initialize(String pStrVersion, String pDelimiter) throws ParseException
    {
        // Null or empty input, or a null delimiter, fails with a ParseException at offset 0.
        if (pStrVersion != null && pDelimiter != null && pStrVersion.length() != 0)
        {
            // Skip an optional leading non-digit character
            if (pStrVersion.charAt(0) < '0' || pStrVersion.charAt(0) > '9')
            {
                pStrVersion = pStrVersion.substring(1);
            }
            mDelimiter = pDelimiter;
            // StringTokenizer treats each character of the delimiter as a separator and skips
            // empty tokens, so "1..2" yields two tokens, 1 and 2.
            StringTokenizer st = new StringTokenizer(pStrVersion, mDelimiter);
            // Checked before any parsing, so "1.2.3.4.5" fails with the token limit as the error
            // offset.
            if (st.countTokens() > MAX_TOKENS)
            {
                throw new ParseException(formatError(pStrVersion), MAX_TOKENS);
            }
            int i = 0;
            try
            {
                while (st.hasMoreTokens())
                {
                    // Integer.parseInt rejects tokens such as "3b", and the catch turns that
                    // failure into a ParseException.
                    mVerAry.add(Integer.parseInt(st.nextToken()));
                }
            }
            catch (Exception digitParseException)
            {
                throw new ParseException(formatError(pStrVersion), i);
            }
            // Padding makes every part index valid for the getters, setters and comparisons.
            while (mVerAry.size() < MAX_TOKENS)
            {
                mVerAry.add(0);
            }
        }
        else
        {
            throw new ParseException(formatError(pStrVersion), 0);
        }
    }

    public static Version createVersion(String pStrVersion, String pDelimiter) throws ParseException
    {
        Version version = new Version();
        version.initialize(pStrVersion, pDelimiter);
        return version;
    }

    public static Version createVersion(String pStrVersion) throws ParseException
    {
        // With "." as the delimiter, "v1.2" parses as 1.2.0.0.
        return createVersion(pStrVersion, ".");
    }

    public String getDelimiter()
    {
        return mDelimiter;
    }

    public void setDelimiter(String pDelimiter)
    {
        mDelimiter = pDelimiter;
    }

    public int getMajor()
    {
        return mVerAry.get(MAJOR);
    }

    public void setMajor(int pMajor)
    {
        mVerAry.set(MAJOR, pMajor);
    }

    public int getMinor()
    {
        return mVerAry.get(MINOR);
    }

    public void setMinor(int pMinor)
    {
        mVerAry.set(MINOR, pMinor);
    }

    public int getPatch()
    {
        return mVerAry.get(PATCH);
    }

    public void setPatch(int pPatch)
    {
        mVerAry.set(PATCH, pPatch);
    }

    public int getBuild()
    {
        return mVerAry.get(BUILD);
    }

    public void setBuild(int pBuild)
    {
        mVerAry.set(BUILD, pBuild);
    }

    public int compareAll(Version pOther)
    {
        int             rc          = 0;
        int             ver1digit   = 0;
        int             ver2digit   = 0;

        // A null argument ranks below any version.
        if (pOther == null)
        {
            return 1;
        }

        ArrayList<Integer> other = pOther.mVerAry;

        for (int i = 0, n = Math.max(mVerAry.size(), other.size()); rc == 0 && i < n; ++i)
        {
            ver2digit = i < other.size() ? other.get(i) : 0;
            ver1digit = i < mVerAry.size() ? mVerAry.get(i) : 0;

            rc = Integer.signum(ver1digit - ver2digit);
        }

        return rc;
    }

    @Override
    public int compareTo(Version pOther)
    {
        return compareTo(pOther, BUILD);
    }

    public int compareTo(Object pOther, int pUpTo)
    {
        int     rc          = 0;
        Version other       = (Version)pOther;

        // Clamps the depth to the last index both lists share, so any depth above BUILD still
        // compares only four parts.
        if (pUpTo >= mVerAry.size() - 1)
        {
            pUpTo = mVerAry.size() - 1;
        }
        if (pUpTo >= other.mVerAry.size() - 1)
        {
            pUpTo = other.mVerAry.size() - 1;
        }

        if (!mVerAry.get(MAJOR).equals(other.mVerAry.get(MAJOR)) || pUpTo == MAJOR)
        {
            rc = compareDigits(mVerAry.get(MAJOR), other.mVerAry.get(MAJOR));
            // On a tie the list lengths decide, and with four parts on both sides this yields
            // EQUAL.
            rc = compareSize(rc, other.mVerAry.size());
        }
        else if (!mVerAry.get(MINOR).equals(other.mVerAry.get(MINOR)) || pUpTo == MINOR)
        {
            rc = compareDigits(mVerAry.get(MINOR), other.mVerAry.get(MINOR));
            rc = compareSize(rc, other.mVerAry.size());
        }
        else if (!mVerAry.get(PATCH).equals(other.mVerAry.get(PATCH)) || pUpTo == PATCH)
        {
            rc = compareDigits(mVerAry.get(PATCH), other.mVerAry.get(PATCH));
            rc = compareSize(rc, other.mVerAry.size());
        }
        else
        {
            // Reached only when major, minor and patch all match and the depth goes past PATCH.
            rc = compareDigits(mVerAry.get(BUILD), other.mVerAry.get(BUILD));
        }
        return rc;
    }

    private int compareSize(int result, int otherSize)
    {
        if (result == 0)
        {
            if (mVerAry.size() == otherSize)
            {
                result = EQUAL;
            }
            else if (mVerAry.size() > otherSize)
            {
                result = GREATER;
            }
            else
            {
                result = LESS;
            }
        }
        return result;
    }

    /**
     * Two versions are equal exactly when all four parts match, so the list-based hashCode agrees
     * with equals; both ignore the delimiter.
     */
    public boolean equals(Version pOther)
    {
        return compareTo(pOther) == 0;
    }

    @Override
    public boolean equals(Object pOther)
    {
        if (pOther == null || !(pOther instanceof Version))
        {
            return false;
        }

        return equals((Version)pOther);
    }

    @Override
    public int hashCode()
    {
        return mVerAry.hashCode();
    }

    public boolean greater(Version pOther)
    {
        return compareTo(pOther) == 1;
    }

    public boolean greaterOrEquals(Version pOther)
    {
        // compareTo returns only -1, 0 or 1, so these exact checks cover every outcome.
        return compareTo(pOther) == 1 || compareTo(pOther) == 0;
    }

    public boolean less(Version pOther)
    {
        return compareTo(pOther) == -1;
    }

    public boolean lessOrEquals(Version pOther)
    {
        return compareTo(pOther) == -1 || compareTo(pOther) == 0;
    }

    private String formatError(String pVersion)
    {
        return MessageFormat.format(CORRECT_FORMAT, pVersion);
    }

    private int compareDigits(int pFirst, int pSecond)
    {
        if (pFirst > pSecond)
        {
            return 1;
        }
        else if (pFirst < pSecond)
        {
            return -1;
        }
        return 0;
    }

    @Override
    public String toString()
    {
        return toString(BUILD);
    }

    public String toString(int pUpTo)
    {
        String ver = null;

        switch (pUpTo)
        {
            case MAJOR:
                ver = Integer.toString(mVerAry.get(MAJOR));
                break;
            case MINOR:
                ver = Integer.toString(mVerAry.get(MAJOR)) + '.' + Integer.toString(mVerAry.get(MINOR));
                break;
            case PATCH:
                ver = Integer.toString(mVerAry.get(MAJOR)) + '.' + Integer.toString(mVerAry.get(MINOR)) + '.'
                      + Integer.toString(mVerAry.get(PATCH));
                break;
            default:
                ver = Integer.toString(mVerAry.get(MAJOR)) + '.' + Integer.toString(mVerAry.get(MINOR)) + '.'
                      + Integer.toString(mVerAry.get(PATCH)) + '.' + Integer.toString(mVerAry.get(BUILD));
                break;
        }

        return ver;
    }
}
