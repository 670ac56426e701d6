/*
 * Sends numbered commands to a control service on a host over a socket at FBEXEC_PORT and returns
 * or parses its replies. Each request is a '$'-separated string whose first field is an ECMD_
 * code. Password forms either use a separate _PW code or add a field, and either way carry
 * FBJPasswordDigest.digest of the password rather than the password. Nearly every command goes
 * through sendCommandToExecGetReply, which holds this object's lock across request and reply and
 * turns a non-'0' status into IOException. The constructor sends an opening message before any
 * command, and close leaves the handler unusable.
 */
package com.jalralio.jdbc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Vector;

public class FBJExecHandler extends FBJTypes
{
    /**
     * Numeric command codes, written as decimal text in the first field of each request string.
     */
    static final int ECMD_UNREGISTER = 0;
    static final int ECMD_REGISTER = 1;
    static final int ECMD_REREGISTER = 9;
    static final int ECMD_STARTDB = 2;
    static final int ECMD_CREATEDB = 3;
    static final int ECMD_KILLDB = 4;
    static final int ECMD_LISTOFDBS = 5;
    static final int ECMD_GET_DBSTATUS = 6;
    static final int ECMD_GET_PORTNUMBER = 7;
    static final int ECMD_ENABLE_BROADCASTS = 8;
    static final int ECMD_STOPEXEC = 10;
    static final int ECMD_DELETEDB = 11;
    static final int ECMD_GET_SQLERRORS_TXT = 12;
    static final int ECMD_SET_LICENSE = 13;
    static final int ECMD_GET_LICENSE = 14;
    static final int ECMD_GET_CLIENT_ID = 15;
    static final int ECMD_RENAMEDB = 16;
    static final int ECMD_GET_KEYWORDS_TXT = 17;
    static final int ECMD_GET_OPTIONS = 18;
    static final int ECMD_DIGEST_PASSWORD = 19;
    static final int ECMD_GET_AUTOSTART_INFO = 20;
    static final int ECMD_SET_AUTOSTART_INFO = 21;
    static final int ECMD_DELETEDB_PW = 22;
    static final int ECMD_CREATEDB_PW = 23;
    static final int ECMD_STARTDB_PW = 24;
    static final int ECMD_RENAMEDB_PW = 25;
    static final int ECMD_SET_LICENSE_PW = 26;
    static final int ECMD_GET_LICENSE_INFO_AS_PL = 27;
    static final int ECMD_START_FB_APP_PW = 28;
    static final int ECMD_GET_FB_DIR_AS_PL = 29;
    static final int ECMD_GET_FB_FILE = 30;
    static final int ECMD_GET_UNIQUE_ID = 31;
    static final int ECMD_GET_DBLOG_TAIL = 32;
    static final int ECMD_GET_VERSION = 33;
    static final int ECMD_GETLISTOFREPLICATORS = 34;
    static final int ECMD_DELETE_REPLICATOR_FILE = 35;
    static final int ECMD_GET_TRANSACTION_VERSION = 36;
    static final int ECMD_GET_CLUSTER_DESCR = 37;
    static final int ECMD_GET_DATABASE_ID = 38;
    static final int ECMD_SET_MEMBER_NAMES = 39;
    static final int ECMD_SET_MAJORITY = 40;
    static final int ECMD_REMOVE_CLUSTER_OPTION = 41;
    static final int ECMD_GET_BACKUPS = 42;
    static final int ECMD_DELETE_BACKUP = 43;
    /**
     * Used for every connection this class opens; neither constructor accepts another port.
     */
    static final int FBEXEC_PORT = 20020;
    /**
     * Set to null by close, after which the command methods throw "Not connected".
     */
    private FBJSocket socket;

    public FBJExecHandler(String host) throws UnknownHostException, IOException
    {
        StringBuffer connectParams = new StringBuffer(30);

        // The opening message is one string: the number 1 (the same value as ECMD_REGISTER), a
        // fixed character sequence, the host name, a second fixed sequence and then the port
        // number.
        connectParams.append(1);

        char[] cs = {36, 74, 68, 66, 67, 32, 97, 112, 112, 36};
        connectParams.append(cs);
        connectParams.append(host);
        char[] cs2 =  {36, 48, 36};
        connectParams.append(cs2);
        int port = FBEXEC_PORT;
        connectParams.append(port);
        socket = new FBJSocket(host, port);
        // If the opening exchange fails or is rejected, the socket is closed before the exception
        // is rethrown, so a failed constructor leaves no connection open. On success the reply
        // payload is discarded.
        try
        {
            sendCommandToExecGetReply(connectParams.toString());
        }
        catch(IOException e)
        {
            close();
            throw e;
        }
    }

    /**
     * Targets the local machine by its host name; a name that cannot be resolved throws
     * UnknownHostException before any socket is opened.
     */
    public FBJExecHandler() throws UnknownHostException, IOException
    {
        this(InetAddress.getLocalHost().getHostName());
    
}

    public void close() throws IOException
    {
        socket.close();
        socket = null;
    }

    /**
     * Synchronized so that one thread's request and reply cannot interleave with another's. A
     * reply starting with '0' is success, and its payload starts at index 2, after the status and
     * separator. "0" alone gives "". Any other status, or an empty reply, throws IOException with
     * the text from index 2 ("" when there is none).
     */
    private synchronized String sendCommandToExecGetReply(String command) throws IOException
    {
        if(socket == null)
        {
            throw new IOException("Not connected");
        }

        socket.writeStringWithProtocol(command);

        String returnString = socket.receiveStringWithProtocol();
        if(returnString.startsWith("0"))
        {
            // A 2-character reply, a status 0 plus the separator, is not longer than 2 and so also
            // yields an empty payload.
            returnString = returnString.length() > 2 ? returnString.substring(2) : "";
            return returnString;
        } else
        {
            throw new IOException(returnString.length() > 2 ? returnString.substring(2) : "");
        }
    }

    /**
     * Writes without reading any reply and without taking the lock held by
     * sendCommandToExecGetReply.
     */
    private void sendCommandToExec(String command) throws IOException
    {
        if(socket == null)
        {
            throw new IOException("Not connected");
        } else
        {
            socket.writeStringWithProtocol(command);
            return;
        }
    }

    public String getVersion() throws IOException
    {
        String cmd = Integer.toString(ECMD_GET_VERSION);
        return sendCommandToExecGetReply(cmd);
    }

    /**
     * The reply is a count followed by pairs of fields, and only the first field of each pair, the
     * name, is kept: 2$a$1$b$0 gives [a, b]. StringTokenizer merges adjacent '$', so empty fields
     * vanish. An odd number of fields after the count makes the skipping nextToken throw
     * NoSuchElementException. The count only sizes the Vector.
     */
    public Vector availableDatabases() throws Exception
    {
        String cmd = Integer.toString(ECMD_LISTOFDBS);
        String reply = sendCommandToExecGetReply(cmd);
        StringTokenizer stringtokenizer = new StringTokenizer(reply, "$");
        int count = Integer.parseInt(stringtokenizer.nextToken());
        Vector vector = new Vector(count);
        while(stringtokenizer.hasMoreTokens()) 
        {
            vector.addElement(stringtokenizer.nextToken());
            stringtokenizer.nextToken();
        }
        return vector;
    }

    public int statusForDatabaseNamed(String dbName) throws Exception
    {
        StringBuffer buff = new StringBuffer();
        buff.append(ECMD_GET_DBSTATUS).append('$').append(dbName);
        String reply = sendCommandToExecGetReply(buff.toString());
        // A payload that is not a decimal integer, including an empty one, throws
        // NumberFormatException; portNumberForDatabaseNamed parses the same way.
        return Integer.parseInt(reply);
    }

    
    public int portNumberForDatabaseNamed(String dbName) throws Exception
    {
        StringBuffer buff = new StringBuffer();
        buff.append(ECMD_GET_PORTNUMBER).append('$').append(dbName);
        return Integer.parseInt(sendCommandToExecGetReply(buff.toString()));
    }

    public void startDatabaseNamed(String dbName) throws Exception
    {
        String cmd = Integer.toString(ECMD_STARTDB) + "$" + dbName;
        sendCommandToExecGetReply(cmd);
    }

    /**
     * The password is passed to FBJPasswordDigest.digest with "FBExec" as the first argument, and
     * only the result is sent. Every password form in this class uses the same call.
     */
    public void startDatabaseNamed(String dbName, String password) throws Exception
    {
        StringBuffer buff = new StringBuffer();
        buff.append(ECMD_STARTDB_PW).append("$").append(dbName);
        buff.append("$").append(FBJPasswordDigest.digest("FBExec", password));
        sendCommandToExecGetReply(buff.toString());
    }

        
    /**
     * Adds the options and a trailing field 1: database db1 with options -x sends 2$db1$-x$1.
     */
    public void startDatabaseNamedWithOptions(String dbName, String options) throws Exception
    {
        String cmd = Integer.toString(ECMD_STARTDB) + "$" + dbName + "$" + options + "$1";
        sendCommandToExecGetReply(cmd);
    }

    /**
     * The digest comes before the options here: database db1, options -x and digest D send
     * 24$db1$D$-x$1.
     */
    public void startDatabaseNamedWithOptions(String dbName, String options, String password) throws Exception
    {
        StringBuffer buff = new StringBuffer();
        buff.append(ECMD_STARTDB_PW).append("$").append(dbName);
        buff.append("$").append(FBJPasswordDigest.digest("FBExec", password));
        buff.append("$").append(options).append("$1");
        sendCommandToExecGetReply(buff.toString());
    }

    
    public void deleteDatabaseNamed(String dbName) throws Exception
    {
        String cmd = Integer.toString(ECMD_DELETEDB) + "$" + dbName;
        sendCommandToExecGetReply(cmd);
    }

    public void deleteDatabaseNamed(String dbName, String password) throws Exception
    {
        StringBuffer buff = new StringBuffer();
        buff.append(ECMD_DELETEDB_PW).append("$").append(dbName);
        buff.append("$").append(FBJPasswordDigest.digest("FBExec", password));
        sendCommandToExecGetReply(buff.toString());
    }

    public void killDatabaseNamed(String dbName) throws Exception
    {
        String cmd = Integer.toString(ECMD_KILLDB) + "$" + dbName;
        sendCommandToExecGetReply(cmd);
    }

    public void createDatabaseNamed(String dbName) throws Exception
    {
        String cmd = Integer.toString(ECMD_CREATEDB) + "$" + dbName;
        sendCommandToExecGetReply(cmd);
    }

    public void createDatabaseNamed(String dbName, String password) throws Exception
    {
        StringBuffer buff = new StringBuffer();
        buff.append(ECMD_CREATEDB_PW).append("$").append(dbName);
        buff.append("$").append(FBJPasswordDigest.digest("FBExec", password));
        sendCommandToExecGetReply(buff.toString());
    }

    /**
     * Unlike the start forms, no trailing 1 follows the options.
     */
    public void createDatabaseNamedWithOptions(String dbName, String options) throws Exception
    {
        String cmd = Integer.toString(ECMD_CREATEDB) + "$" + dbName + "$" + options;
        sendCommandToExecGetReply(cmd);
    }

    public void createDatabaseNamedWithOptions(String dbName, String options, String password) throws Exception
    {
        StringBuffer buff = new StringBuffer();
        buff.append(ECMD_CREATEDB_PW).append("$").append(dbName);
        buff.append("$").append(FBJPasswordDigest.digest("FBExec", password));
        buff.append("$").append(options);
        sendCommandToExecGetReply(buff.toString());
    }

    public void renameDatabaseNamed(String oldName, String newName) throws Exception
    {
        String cmd = Integer.toString(ECMD_RENAMEDB) + "$" + oldName + "$" + newName;
        sendCommandToExecGetReply(cmd);
    }

    /**
     * Here the digest comes last, after both names: 25$old$new$D.
     */
    public void renameDatabaseNamed(String oldName, String newName, String password) throws Exception
    {
        StringBuffer buff = new StringBuffer();
        buff.append(ECMD_RENAMEDB_PW).append("$").append(oldName);
        buff.append("$").append(newName);
        buff.append("$").append(FBJPasswordDigest.digest("FBExec", password));
        sendCommandToExecGetReply(buff.toString());
    }

    public FBJAutoStartInfo getAutoStartInfo() throws Exception
    {
        String cmd = Integer.toString(ECMD_GET_AUTOSTART_INFO);
        String reply = sendCommandToExecGetReply(cmd);
        return new FBJAutoStartInfo(reply);
    }

    /**
     * The digest precedes the auto-start data, which is sent as fbjautostartinfo.toString().
     * getAutoStartInfo builds the same type from a reply.
     */
    public void setAutoStartInfo(FBJAutoStartInfo fbjautostartinfo, String password) throws Exception
    {
        StringBuffer buff = new StringBuffer();
        buff.append(ECMD_SET_AUTOSTART_INFO).append("$");
        buff.append(FBJPasswordDigest.digest("FBExec", password)).append("$").append(fbjautostartinfo.toString());
        sendCommandToExecGetReply(buff.toString());
    }

    public String getOptionsForDatabaseNamed(String dbName) throws Exception
    {
        String cmd = Integer.toString(ECMD_GET_OPTIONS) + "$" + dbName;
        return sendCommandToExecGetReply(cmd);
    }

    public String getKeywordsText() throws Exception
    {
        return sendCommandToExecGetReply(Integer.toString(ECMD_GET_KEYWORDS_TXT));
    }

    public String setLicenseString(String license) throws Exception
    {
        String string = Integer.toString(ECMD_SET_LICENSE) + "$" + license;
        return sendCommandToExecGetReply(string);
    }

    /**
     * License first, then digest: 26$L$D.
     */
    public String setLicenseStringPW(String license, String password) throws Exception
    {
        StringBuffer buffer = new StringBuffer(128);
        buffer.append(ECMD_SET_LICENSE_PW).append("$").append(license).append("$");
        buffer.append(FBJPasswordDigest.digest("FBExec", password));
        return sendCommandToExecGetReply(buffer.toString());
    }

    public String licenseString() throws Exception
    {
        String cmd = Integer.toString(ECMD_GET_LICENSE);
        return sendCommandToExecGetReply(cmd);
    }

    public String getLicenseInfo() throws Exception
    {
        String string = Integer.toString(ECMD_GET_LICENSE_INFO_AS_PL);
        return sendCommandToExecGetReply(string);
    }

    /**
     * Reads the raw reply bytes directly, bypassing the '0' status check of
     * sendCommandToExecGetReply, under the same lock. Returns null when the failure marker is seen.
     */
    public synchronized byte[] sqlErrorsText() throws Exception
    {
        if(socket == null)
        {
            throw new Exception("Not connected");
        }
        socket.writeStringWithProtocol(Integer.toString(ECMD_GET_SQLERRORS_TXT));
        // The reply is taken as raw bytes with no status stripping; a reply of a single byte skips
        // the failure check and is returned as it is.
        byte[] errors = socket.receiveBytes(0);
        // A reply starting with "11" signals failure
        if(errors.length > 1 && errors[0] == 49 && errors[1] == 49)
        {
            errors = null;
        }
        return errors;
    }

    /**
     * Uses the FBCServer type constant inherited from FBJTypes.
     */
    public int getClientID(String name) throws IOException
    {
        return getClientIDTyped(name, FBCServer);
    }

    public int getClientIDTyped(String name, int type) throws IOException
    {
        StringBuffer buff = new StringBuffer(64);
        buff.append(ECMD_GET_CLIENT_ID);
        buff.append('$').append(name).append('$').append(type);
        String reply;
        // Any failure returns -1 instead of propagating: a rejected command, a lost connection or
        // a non-numeric reply.
        try
        {
            reply = sendCommandToExecGetReply(buff.toString());
            return Integer.parseInt(reply);
        }
        catch(Exception e)
        {
            return -1;
        }
    }
    
    /**
     * Asks for the version first, so this takes two round trips. With an empty version the options
     * and database name are left out, but the separators remain. Only the password is digested, and
     * an empty one sends an empty field. Returns true only for an empty success payload.
     */
    protected boolean startFBAppPW(String appName, String options, String dbName, String password) throws Exception
    {
        StringBuffer sb = new StringBuffer(64);
        String version = getVersion();
        // Example with app A, options -x, database db and password digest D. A version starting
        // with 3 sends 28$A$-x db$D. Another non-empty version sends 28$A$-x$db$D. An empty
        // password leaves the last field blank, as in 28$A$-x$db$.
        sb.append(ECMD_START_FB_APP_PW).append('$').append(appName).append('$');
        if(version != null && version.length() > 0)
        {
            // Version 3 servers expect the two values separated by a space
            if(version.charAt(0) == '3')
            {
                sb.append(options).append(' ').append(dbName);
            } else
            {
                sb.append(options).append('$').append(dbName);
            }
        }
        sb.append('$');
        if(password != null && password.length() > 0)
        {
            sb.append(FBJPasswordDigest.digest("FBExec", password));
        }
        return sendCommandToExecGetReply(sb.toString()).equals("");
    }

    public String getDatabaseLogTail(String dbName) throws Exception
    {
        String cmd = Integer.toString(ECMD_GET_DBLOG_TAIL) + "$" + dbName;
        return sendCommandToExecGetReply(cmd);
    }

    /**
     * parseInt throws NumberFormatException for a non-numeric or empty payload.
     */
    public int getTransactionVersion(String dbName) throws Exception
    {
        int transactionVersion = -1;
        String cmd = Integer.toString(ECMD_GET_TRANSACTION_VERSION) + "$" + dbName;
        String txVers = sendCommandToExecGetReply(cmd);
        if (txVers != null) {
            transactionVersion = Integer.parseInt(txVers);
        }
        return transactionVersion;
    }

    public String getReplicators() throws IOException
    {
        return sendCommandToExecGetReply(Integer.toString(ECMD_GETLISTOFREPLICATORS));
    }
    
    /**
     * Passes an empty password, which is still digested and sent, whereas startFBAppPW leaves the
     * field blank for an empty password; the two-argument deleteBackup behaves the same way.
     */
    public String getBackups(String databaseName) throws Exception
    {
        return getBackups(databaseName, "");
    }

    public String getBackups(String databaseName, String password) throws Exception
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(ECMD_GET_BACKUPS).append("$").append(databaseName).
          append("$").append(FBJPasswordDigest.digest("FBExec", password));
        return sendCommandToExecGetReply(buffer.toString());
    }

    public String deleteBackup(String databaseName, String backupToDelete) throws Exception
    {
        return deleteBackup(databaseName, backupToDelete, "");
    }

    /**
     * Fields in order: code, database, backup name, digest.
     */
    public String deleteBackup(String databaseName, String backupToDelete, String password) throws Exception
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(ECMD_DELETE_BACKUP).append("$").append(databaseName).
          append("$").append(backupToDelete).append("$").
          append(FBJPasswordDigest.digest("FBExec", password));
        return sendCommandToExecGetReply(buffer.toString());
    }
}
