/*
 * Controls the replicator process of one master database through an FBJExecHandler connection and
 * a command socket. Both constructors look the replicator up by the name "Replicator/" plus the
 * database, using exec.getClientIDTyped. That lookup returns -1 when no replicator is running;
 * otherwise its value is used as the socket port. Commands are single letters sent with
 * writeStringWithProtocol. Each command except "X" then reads an int reply, where 0 means success.
 * Status replies are parsed into the inner Status and cached in the status field, and the getters
 * reuse that cache until refresh or a client add, create or remove reads it again.
 */
package com.jalralio.jdbc;

import java.sql.SQLException;
import java.util.StringTokenizer;

public class FBJReplicatorHandler
    extends FBJTypes
{
    /**
     * Connection to FBExec on the master host. close sets it to null, and isReplicatorRunning and
     * startReplicator create it again on demand.
     */
    private FBJExecHandler exec;
    private FBJSocket socket;
    private String host, database, name;
    private String options, password;
    private int port;
    /**
     * Last parsed status reply. It is null until the first getStatus, so every getter fetches it
     * on first use.
     */
    private Status status;

    // New replicator handler for already started replicator
    public FBJReplicatorHandler(String masterHostName, String masterDatabaseName) throws Exception
    {
        super();
        exec = new FBJExecHandler(masterHostName);
        host = masterHostName;
        database = masterDatabaseName;
        // The name under which getClientIDTyped finds the replicator, for example
        // "Replicator/sales" for database "sales".
        name = "Replicator/" + database;

        if (!isReplicatorRunning())
        {
            // The exec connection was already opened above, so it is closed before throwing to
            // keep a failed construction from holding it open.
            close();
            throw new Exception("The database " + masterDatabaseName + "@" + masterHostName +
                    " does not have a running replicator.");
        }

        // The client ID returned for the replicator name serves as the TCP port of the command
        // socket.
        port = exec.getClientIDTyped(name, FBCReplicator);
        socket = new FBJSocket(host, port);
    }

    // If replicator is already running then do this.
    // Otherwise start the replicator.
    public FBJReplicatorHandler(String masterHostName,
                                String masterDatabaseName,
                                String _options, String _password)
        throws Exception
    {
        super();
        exec = new FBJExecHandler(masterHostName);

        host = masterHostName;
        database = masterDatabaseName;

        options = _options;
        password = _password;

        name = "Replicator/" + database;

        // Unlike the two-argument constructor, this one starts a missing replicator, and
        // startReplicator blocks until it is visible or 30 seconds pass.
        if (!isReplicatorRunning())
            startReplicator();

        port = exec.getClientIDTyped(name, FBCReplicator);
        socket = new FBJSocket(host, port);
    }

    /**
     * Opens its own FBExec connection for a single lookup and closes it in the finally block,
     * whether the lookup returns or throws.
     */
    public static boolean isReplicatorRunningForDatabaseNamed(String hostName, String dbName)
        throws Exception
    {
        FBJExecHandler exec = new FBJExecHandler(hostName);
        String name = "Replicator/" + dbName;

        try
        {
            if (exec == null || exec.getClientIDTyped(name, FBCReplicator) == -1)
                return false;
            else
                return true;
        }
        finally
        {
            exec.close();
        }
    }

    /**
     * Throws SQLException when the replicator already runs. It does not wait for the started
     * replicator to register, unlike the private startReplicator.
     */
    public static void startReplicatorForDatabaseNamed(String hostName,
                                                       String dbName, String options, String password)
        throws Exception
    {
        FBJExecHandler exec = new FBJExecHandler(hostName);
        if (exec == null)
            throw new SQLException("Could not connect to FBExec on host " + hostName);

        try
        {
            // This check opens and closes a second FBExec connection while exec stays open.
            if (!isReplicatorRunningForDatabaseNamed(hostName, dbName))
            {
                exec.startFBAppPW("FBReplicator", options, dbName, password);
            }
            else
                throw new SQLException("Replicator for " + dbName + "@" + hostName + " is already started");
        }
        finally
        {
            exec.close();
        }
    }

    private boolean isReplicatorRunning()
        throws Exception
    {
        if (exec == null)
            exec = new FBJExecHandler(host);
        // A client ID of -1 means no replicator is registered under name.
        if (exec.getClientIDTyped(name, FBCReplicator) == -1)
            return false;
        else
            return true;
    }

    // called only when replicator is down.
    synchronized private boolean startReplicator() throws Exception
    {
        if (exec == null)
            exec = new FBJExecHandler(host);

        if (!isReplicatorRunning())
        {
            boolean rc = exec.startFBAppPW("FBReplicator", options, database, password);
            // gives up at once when the start call returned false, else after 30 seconds
            long end = System.currentTimeMillis() + 30000L;
            while (!isReplicatorRunning())
            {
                if (!rc || System.currentTimeMillis() > end)
                    throw new SQLException("Replicator for " + database + "@" + host + " did not start");
                // Object.wait needs this object's monitor, which the synchronized modifier
                // supplies; the 100 ms pause spaces out the lookups while polling.
                wait(100L);
            }
            return rc;
        }
        else
            throw new SQLException("Replicator for " + database + "@" + host + " is already started");
    }

    /**
     * Reopens the socket to the port found at construction; no new lookup is made.
     */
    private void connect() throws Exception
    {
        socket = new FBJSocket(host, port);
    }

    /**
     * No reply is read after "X". The socket is closed and set to null so that any later command
     * reconnects through connect.
     */
    public void stopReplicator() throws Exception
    {
        if (socket == null)
            connect();

        socket.writeStringWithProtocol("X");
        socket.close();
        socket = null;
    }

    /**
     * Each handle is set to null after closing, so a second call does nothing.
     */
    public void close() throws Exception
    {
        if (exec != null)
        {
            exec.close();
            exec = null;
        }
        if (socket != null)
        {
            socket.close();
            socket = null;
        }
    }

    // Public API.

    public String getMasterHostName()
    {
        return host;
    }

    public String getMasterDatabaseName()
    {
        return database;
    }

    /**
     * Answers come from the cached status and can be stale until refresh is called.
     */
    public long getMaxVersion() throws Exception
    {
        if (status == null)
            getStatus();

        return status.masterMaxVersion;
    }

    public long getMinVersion() throws Exception
    {
        if (status == null)
            getStatus();

        return status.masterMinVersion;
    }

    public boolean isDiscontinued() throws Exception
    {
        if (status == null)
            getStatus();

        return status.discontinued;
    }

    public void refresh() throws Exception
    {
        getStatus();
    }

    //////////// Client methods

    public int getNumberOfClients() throws Exception
    {
        if (status == null)
            getStatus();

        return status.clientCount;
    }

    /**
     * Only the upper bound is checked. With 2 clients, idx 2 throws "Index (2) out of bounds. Only
     * 2 client(s)", while a negative idx fails on the array access itself.
     */
    public String getClientHostNameAtIndex(int idx) throws Exception
    {
        if (status == null)
            getStatus();

        int numberOfClient = getNumberOfClients();
        if (idx >= numberOfClient)
            throw new Exception("Index (" + idx + ") out of bounds. Only " + numberOfClient + " client(s)");

        return status.clients[idx].host;
    }

    public String getClientDatabaseNameAtIndex(int idx) throws Exception
    {
        if (status == null)
            getStatus();

        int numberOfClient = getNumberOfClients();
        if (idx >= numberOfClient)
            throw new Exception("Index (" + idx + ") out of bounds. Only " + numberOfClient + " client(s)");

        return status.clients[idx].database;
    }

    public String getClientStatusAtIndex(int idx) throws Exception
    {
        if (status == null)
            getStatus();

        int numberOfClient = getNumberOfClients();
        if (idx >= numberOfClient)
            throw new Exception("Index (" + idx + ") out of bounds. Only " + numberOfClient + " client(s)");

        return status.clients[idx].status;
    }

    public long getClientVersionAtIndex(int idx) throws Exception
    {
        if (status == null)
            getStatus();

        int numberOfClient = getNumberOfClients();
        if (idx >= numberOfClient)
            throw new Exception("Index (" + idx + ") out of bounds. Only " + numberOfClient + " client(s)");


        return status.clients[idx].version;
    }

    /**
     * Linear scan that stops at the first client whose host and database both match exactly, using
     * case-sensitive equals.
     */
    public boolean isClient(String hostName, String dbName) throws Exception
    {
        if (status == null)
            getStatus();

        boolean found = false;
        int i = 0;
        while (!found && i < getNumberOfClients())
        {
            String h = status.clients[i].host;
            String d = status.clients[i].database;
            found = hostName.equals(h) && dbName.equals(d);
            i++;
        }
        return found;
    }

    /**
     * Creating database "sales" on host "h1" with status "on" and version "5" sends
     * "Csales,h1,on,5"; adding sends the same text with an "A" prefix. A nonzero reply throws.
     * After success the status is fetched again so the cached client list includes the change.
     */
    private void newClientWithHost(String dbName, String host, String status, String versionStr, boolean create) throws Exception
    {
        if (socket == null)
            connect();

        StringBuffer buf = new StringBuffer(64);
        buf.append(create ? "C" : "A");
        buf.append(dbName);
        buf.append(",");
        buf.append(host);
        buf.append(",");
        buf.append(status);
        buf.append(",");
        buf.append(versionStr);

        socket.writeStringWithProtocol(buf.toString());
        int ret = socket.readInt();
        if (ret != 0)
            throw new Exception((create ? "Create" : "Add") + " client command failed.");
        getStatus();
    }

    public void addClientWithHost(String dbName, String host, String status, String version) throws Exception
    {
        newClientWithHost(dbName, host, status, version, false);
    }

    public void createClientWithHost(String dbName, String host, String status, String versionStr) throws Exception
    {
        newClientWithHost(dbName, host, status, versionStr, true);
    }

    /**
     * Removing database "sales" on host "h1" sends "Rsales,h1". After a zero reply the status is
     * fetched again.
     */
    public void removeClientWithHost(String dbName, String host) throws Exception
    {
        if (socket == null)
            connect();

        StringBuffer buf = new StringBuffer(64);
        buf.append("R");
        buf.append(dbName);
        buf.append(",");
        buf.append(host);

        socket.writeStringWithProtocol(buf.toString());
        int ret = socket.readInt();
        if (ret != 0)
            throw new Exception("Remove client command failed.");
        getStatus();
    }

    /**
     * Sends "T". After a zero reply, the next string is parsed as a long, and
     * NumberFormatException propagates if it is not numeric.
     */
    public long needsUpdate() throws Exception
    {
        if (socket == null)
            connect();

        socket.writeStringWithProtocol("T");
        int ret = socket.readInt();
        if (ret != 0)
            throw new Exception("Get status command failed.");
        
		return Long.parseLong(socket.receiveStringWithProtocol());
    }
    
    /**
     * Sends "S" and replaces the cached status, so every getter sees the new values afterwards.
     */
    private Status getStatus() throws Exception
    {
        if (socket == null)
            connect();

        socket.writeStringWithProtocol("S");
        int ret = socket.readInt();
        if (ret != 0)
            throw new Exception("Get status command failed.");

        status = this.new Status(socket.receiveStringWithProtocol());
        return status;
    }

    // Object for replication status
    class Status
    {
        String msg;
        long masterMinVersion;
        long masterMaxVersion;
        int clientCount;
        boolean discontinued;
        Client clients[];

        Status(String str)
        {
            msg = str;
            parseMessage(str);
        }

        /**
         * Expected reply: min version, max version, a discontinued flag, client count, then for
         * each client database@host,status,version. For example "1,9,0,1,db@h,ok,7" gives min 1,
         * max 9, not discontinued, and one client with database "db", host "h", status "ok" and
         * version 7. Missing tokens raise NoSuchElementException.
         */
        public void parseMessage(String msg)
        {
            StringTokenizer st = new StringTokenizer(msg, ",");

            masterMinVersion = Long.parseLong(st.nextToken());
            masterMaxVersion = Long.parseLong(st.nextToken());
            // Only the value 1 means discontinued; any other integer means false.
            discontinued = Integer.parseInt(st.nextToken()) == 1 ? true : false;
            clientCount = Integer.parseInt(st.nextToken());
            clients = new Client[clientCount];
            int i = 0;
            while (i < clientCount)
            {
                Client c = new Client();
                // nextToken("@,") switches the tokenizer's delimiters for every token read after
                // it, so "@" now splits database from host.
                c.database = st.nextToken("@,");
                c.host = st.nextToken();
                c.status = st.nextToken();
                c.version = Long.parseLong(st.nextToken());
                clients[i] = c;
                i++;
            }
        }

        /**
         * For the example reply this yields
         * "masterMinVersion=1,masterMaxVersion=9,discontinued=false,clientCount=1,database0=db,host0=h,status0=ok,version0=7".
         */
        public String toString()
        {
            StringBuffer buf = new StringBuffer();
            buf.append("masterMinVersion=");
            buf.append(masterMinVersion);
            buf.append(",masterMaxVersion=");
            buf.append(masterMaxVersion);
            buf.append(",discontinued=");
            buf.append(discontinued);
            buf.append(",clientCount=");
            buf.append(clientCount);

            int i = 0;
            while (i < clientCount)
            {
                buf.append(",database" + i + "=");
                buf.append(clients[i].database);
                buf.append(",host" + i + "=");
                buf.append(clients[i].host);
                buf.append(",status" + i + "=");
                buf.append(clients[i].status);
                buf.append(",version" + i + "=");
                buf.append(clients[i].version);
                i++;
            }
            return buf.toString();
        }
    }

    /**
     * Plain holder of one client entry, filled only by parseMessage.
     */
    class Client
    {
        String host;
        String database;
        String status;
        long version;
    }
}
