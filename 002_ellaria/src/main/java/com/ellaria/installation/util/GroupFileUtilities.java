/*
 * Adds groups and group memberships on non-Windows hosts by editing /etc/group through copies. A
 * numbered backup of /etc/group is made, a rewritten version goes to the first free
 * /etc/group.new.N, and that file is renamed over /etc/group. Both public methods set umask 022
 * while the new file is written, then reset it to the value setUmask returned. They report
 * RETURN_SUCCESS, RETURN_NO_ACTION (Windows, or nothing to change) or RETURN_FAILED.
 * addUserToGroup also runs the groups command before the edit, to see whether work is needed, and
 * after it, to confirm the result.
 */
package com.ellaria.installation.util;

import com.ellaria.installation.executor.BaseCommand;
import com.ellaria.installation.executor.Executor;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.services.FileService;
import com.ellaria.installation.services.FileServiceFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class GroupFileUtilities
{

    /**
     * Result codes shared by addGroup and addUserToGroup; RETURN_NO_ACTION also covers Windows,
     * where nothing is attempted.
     */
    public final static int RETURN_NO_ACTION = 1;
    public final static int RETURN_SUCCESS = 0;
    public final static int RETURN_FAILED = -1;
	/**
	 * Adds group to /etc/group with the lowest free gid from 100 upwards, unless a line for it
	 * already exists; any exception is logged and reported as RETURN_FAILED.
	 */
	public static int addGroup( String group )
	{
            if ( BootstrapUtilities.getPlatform() == BootstrapUtilities.Platform.WINDOWS )
            {
                return RETURN_NO_ACTION;
            }

            try
            {
                // 022 keeps the new group file from being group- or world-writable while it is
                // created; every return inside this try block first restores the mask returned
                // here.
                int oldUmask = setUmask(022);
                InstallationLog.debug( "Old umask is " + oldUmask);
                String backup = backupGroupFile( );
                if (backup == null)
                {
                    setUmask(oldUmask);
                    return RETURN_FAILED; // backup failed
                }
                // The backup is needed only for this run and is removed when the JVM exits.
                new File(backup).deleteOnExit();

                String newer = addGroupToFile( group, backup );
                InstallationLog.debug( "Result of addGroupToFile is " + newer );

                // addGroupToFile returns null when the group already has a line, so nothing is
                // renamed and /etc/group keeps its content.
                if ( newer == null )
                {
                    setUmask(oldUmask);
                    InstallationLog.debug( "group already in group file" );
                    return RETURN_NO_ACTION; // group already in /etc/group
                }

                File newFile = new File( newer );
                // If the rename fails, /etc/group is left as it was, the rewritten file keeps its
                // /etc/group.new.N name, and RETURN_FAILED is returned.
                if (newFile.renameTo( new File( "/etc/group" )) )
                {
                    InstallationLog.debug( "Group " + group + " added to " + newer + " and " + newer + " moved to /etc/group" );
                }
                else
                {
                    InstallationLog.warning( "Failed to rename " + newer + " to /etc/group" );
                    setUmask(oldUmask);
                    return RETURN_FAILED;
                }
                setUmask(oldUmask);
                return RETURN_SUCCESS;
            }
            catch( Exception e)
            {
                InstallationLog.warning(e);
            }
            return RETURN_FAILED;
	}

    /**
     * Makes user a member of group by appending the name to that group's member list in
     * /etc/group; success is judged by running groups again, not by the outcome of the rename.
     */
    public static int addUserToGroup( String user, String group )
    {
        if ( BootstrapUtilities.getPlatform() == BootstrapUtilities.Platform.WINDOWS )
        {
            return RETURN_NO_ACTION;
        }
        try
        {
            // Local command that runs /usr/bin/groups for the given user; getCommand builds a new
            // list on each call.
            class addGroupCommand extends BaseCommand
            {
                List<String> cmd;
                String user;
                public addGroupCommand( String s ) { user = s; }
                public List<String> getCommand()
                {
                    cmd = new ArrayList<String>( );
                    cmd.add( "/usr/bin/groups" );
                    cmd.add( user );
                    return cmd;
                }
                public String getOSAccount( )
                {
                    return "root";
                }
            }

            // run the "groups" command for the user
            Executor exec = new Executor( new addGroupCommand( user ) );
            // If groups cannot be run, the method returns RETURN_FAILED before /etc/group is
            // touched.
            if( exec.execute() )
            {
                String out = exec.getOutput();
                // The output is split on spaces, so for output such as "alice : staff wheel" the
                // group "staff" matches and "sta" does not.
                if( memberOf( out, group, " " ) )
                {
                    InstallationLog.debug( "group already in group file" );
                    return RETURN_NO_ACTION; // group already in /etc/group
                }

            }
            else
            {
                InstallationLog.error( "Failed to add User." );
                return RETURN_FAILED;
            }

            // user not yet in the group: add it to /etc/group
            int oldUmask = setUmask(022);
            InstallationLog.debug( "Old umask is " + oldUmask);
            String backup = backupGroupFile( );
            if (backup == null)
            {
                setUmask(oldUmask);
                return RETURN_FAILED; // backup failed
            }

            // Unlike in addGroup, a failed rename below is only logged, and the method goes on to
            // the membership check.
            String newer = addUserToFile( user, group, backup );
            File outFile = new File( newer );

            if ( outFile.renameTo( new File( "/etc/group" )) )
            {
                InstallationLog.debug( "User " + user + " added to " + group );
                // The backup is scheduled for deletion only when the rename worked; otherwise it
                // stays on disk.
                new File( backup ).deleteOnExit();
            }
            else
            {
                InstallationLog.debug( "Failed to rename " + newer + " to /etc/group" );
            }
            setUmask(oldUmask);

            // A new Executor runs groups again so the check reflects /etc/group as it is after the
            // rename.
            exec = new Executor( new addGroupCommand( user ) );
            InstallationLog.debug( "Checking user has been added" );
            exec.execute();
            String out = exec.getOutput( );
            InstallationLog.debug( "Output of groups " + user + ": " + out );
            // If there is no match after the edit, the method falls through to RETURN_FAILED.
            if( memberOf( out, group, " " ) )
            {
                return RETURN_SUCCESS;
            }
            else
            {
                InstallationLog.warning( "User check after add failed" );
            }

        }
        catch( Exception e)
        {
            InstallationLog.error(e);
        }
        return RETURN_FAILED;
    }

    // helper to search for a token in a list of tokens
    protected static boolean memberOf( String line, String target, String delimiter )
    {
        // Each token and the target are trimmed before an exact, case-sensitive comparison; a null
        // line throws NullPointerException.
        StringTokenizer st = new StringTokenizer( line, delimiter );
        while( st.hasMoreTokens() )
        {
            if( st.nextToken().trim().equals( target.trim() ) )
            {
                return true;
            }
        }
        return false;
    }


    // Process the named group file, adding the named user to the named group,
    // and write the new group file to disk.
    // Return the generated group file.
    protected static String addUserToFile( String user, String group, String groupFile )
            throws FileNotFoundException, IOException
    {
        // Picks the first /etc/group.new.N that does not exist yet, counting from 1, so earlier
        // leftovers are not overwritten; i is then reused as a parse index.
        int i=1;
        File f = new File( "/etc/group.new." + i );
        while (f.exists())
        {
            i++;
            f = new File( "/etc/group.new." + i );
        }
        BufferedReader reader = new BufferedReader( new FileReader( groupFile ) );
        BufferedWriter writer = new BufferedWriter( new FileWriter( f.getAbsolutePath( ) ) );
        String line;
        boolean found = false;

        // Every input line is copied to the new file, with the named group's line extended; lines
        // are ended with "\n" whatever the platform.
        for( line = reader.readLine( ); line != null && !found ; line=reader.readLine( ) )
        {
            int j;
            // Fields are found through successive ':' positions; a line with fewer than three
            // colons makes substring throw, and the empty catch then writes that line unchanged.
            i = line.indexOf( ':' ); // Group name
            try {
                String groupName = line.substring( 0, i );
                j = ++i;
                i = line.substring( i ).indexOf( ':' ) + i; // Password
                String password = line.substring( j, i  );
                j = ++i;
                i = line.substring( i ).indexOf( ':' ) + i; // GID
                String gid = line.substring( j, i );
                j = ++i;
                String memberslist = line.substring( i  );

                // The user is appended without checking the existing list, since addUserToGroup
                // runs groups first. For user bob, "staff:x:20:alice" becomes
                // "staff:x:20:alice,bob" and "staff:x:20:" becomes "staff:x:20:bob".
                if( groupName.equals( group ) )
                {
                    // append user name to list of members.
                    if ( memberslist.length() != 0 )
                    {
                        line += ( "," + user );
                    }
                    else
                    {
                        line += user; // no , if no members
                    }
                }
            }
            catch( Exception e ) { } // Do nothing on mis-parse.
            writer.write( line );
            writer.write( "\n" );
        }
        reader.close( );
        writer.close( );

        return f.getAbsolutePath( );
    }

    // Process the named group file, searching for an existing occurance of the
    // named group within the content.
    // If found, then return NULL, indicating no action needs to be taken.
    // Or if not found, add the named group to the group file, and write the
    // new group file to disk.
    // Return the generated group file.
    protected static String addGroupToFile( String group, String groupFile )
	throws FileNotFoundException, IOException
    {
        // Uses the same /etc/group.new.N choice as addUserToFile; i is then reused as a parse
        // index.
        int i=1;
        // The search for a free gid starts at highestGroup + 1, that is 100, and this value stays
        // fixed in the method.
        long highestGroup = 99; // 100 is default 1st group id
        // Holds each positive gid seen in the file as both key and value; only the keys are
        // checked.
        HashMap <Long, Long> map = new HashMap<Long, Long>( 1000 ); // group IDs already in use
        File f = new File( "/etc/group.new." + i );
        while (f.exists())
        {
            i++;
            f = new File( "/etc/group.new." + i );
        }
        BufferedReader reader = new BufferedReader( new FileReader( groupFile ) );
        BufferedWriter writer = new BufferedWriter( new FileWriter( f.getAbsolutePath( ) ) );
        String line;
        boolean found = false;

        // The loop stops after the line that names the group, so later lines are not copied; that
        // file is discarded in this case anyway.
        for( line = reader.readLine( ); line != null && !found ; line=reader.readLine( ) )
        {
            int j;
            i = line.indexOf( ':' ); // Group name
            try {
                String groupName = line.substring( 0, i );
                j = ++i;
                i = line.substring( i ).indexOf( ':' ) + i; // Password
                String password = line.substring( j, i  );
                j = ++i;
                i = line.substring( i ).indexOf( ':' ) + i; // GID
                String gid = line.substring( j, i );
                j = ++i;
                String memberslist = line.substring( i  );

                // Record the gid as used
                Long gidl = new Long( gid );
                // A gid that is not a number makes new Long throw before the name comparison, so
                // that line is copied but neither recorded nor matched; zero and negative gids
                // never block the search below.
                if ( gidl > 0 )
                {
                    map.put( gidl, gidl );
                }
                if( groupName.equals( group ) )
                {
                    found = true;
                }

            }
            catch( Exception e ) { } // Do nothing on mis-parse.
            writer.write( line );
            writer.write( "\n" );
            InstallationLog.debug( line );
        }
        writer.flush();
        if( ! found )
        {
            // Find the lowest unused gid from 100 up to act as new group. Create and write.
            long z;
            // Counts up from 100 past every gid in use: with 100, 101 and 103 taken, the new group
            // gets 102.
            for( z = highestGroup + 1; z < Integer.MAX_VALUE && map.containsKey( new Long( z ) ); z++ )
            {  }
            // The new entry has an empty password field and no members, for example "dba::102:",
            // and is written after every existing line.
            line = group + "::" + z + ":";
            writer.write( line );
            writer.write( "\n" );
            InstallationLog.debug( "Added '" + line + ":' to " + f );
            writer.close( );
            reader.close( );
            return f.getAbsolutePath( );
        }
        else
        {
            // Nothing to do, group already exists.
            InstallationLog.debug( group + " already found in group file, no action taken" );
            // The file is not returned, so it is removed when the JVM exits; callers read the null
            // as "group already present".
            f.deleteOnExit( );
            writer.close( );
            reader.close( );
            return null;
        }
    }

    // Change the current process permissions used when creating files.
    // Use the current FileService.
    protected static int setUmask(int mode)
	{
            // The change goes through the FileService and returns the previous mask, which callers
            // pass back in to restore it.
            FileService fs = FileServiceFactory.newInstance().getFileService();
            int old = fs.setUmask(mode);
            return old;
    }

	protected static String backupGroupFile( )
	{
		// Picks the first free /etc/group.bak.N, counting from 1, so older backups are kept.
		int i=1;
		File f = new File( "/etc/group.bak." + i );
		while (f.exists())
		{
			i++;
			f = new File( "/etc/group.bak." + i );
		}
		try {
			FileUtilities.copyFile( new File( "/etc/group" ), f.getAbsoluteFile() );
		}
		catch( Exception e )
		{
                    InstallationLog.warning( "Failed to backup up file /etc/group" + e );
                    // Any copy failure, including a missing /etc/group, becomes a null return,
                    // which both public methods treat as RETURN_FAILED.
                    return null;
		}
		return f.getAbsolutePath();
	}
}
