/*
 * Reads the feed list from /data.xml into AppState settings, then restores or fetches each feed's
 * data through a Store chosen per feed. loadFeedConfig must run before any lookup, because
 * openStore, loadNext and run read the sys.df.* settings it writes. The most recently loaded scope
 * is kept as the static current DataStore, and a copy of the "$system" scope is kept as a fallback
 * for getCached. Background loads run on a worker thread and report through one shared static
 * ProgressState, which isSystemLoaded polls. download fetches an HTTP URL, following redirects,
 * and returns the body bytes.
 */
package app.ui.view;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import app.core.xml.XmlNode;
import app.ads.overlay.AppState;

// Loads feeds specified in 'data.xml' and caches binding data in specified repositories (resource files)
public final class Downloader implements Runnable
{
    /*
        initSystem     - restores the system scope
        loadFeed       - restores a named scope from its cache
        loadAll        - asynchronously loads all configured scopes
        loadFeeds      - asynchronously loads one or more named scope(s)
        isSystemLoaded - waits until loading has stopped and tells if it succeeded
     */

    private static DataStore sysStore = null;
    /**
     * Store of the most recently loaded scope; getStore hands it out only when the requested name
     * matches currentName.
     */
    private static DataStore currentStore = null;
    private static String currentName = null;
    /**
     * Shared by initSystem, loadFeed, loadFeeds and the worker thread; each of them resets it
     * before it starts loading.
     */
    private static ProgressState progressState = null;
    /**
     * Set once the configuration has been parsed, so later calls to loadFeedConfig return at once.
     */
    private static boolean ready = false;
    /**
     * Parsed configuration, kept only when the data element has keep="true"; otherwise loadNext
     * re-parses the file for each feed and drops it again.
     */
    private static XmlNode feedDocument = null;
    public static String dataFormat = null; // name of the character encoding of the feed data

    /**
     * Scope names this worker loads; null for loadAll until run fills it from the configured feed
     * list.
     */
    private String[] names;
    /**
     * True when run must first gather every configured feed name before loading.
     */
    private boolean pending;
    /**
     * Listener passed to progressState once run has gathered the names, after which this field is
     * cleared.
     */
    private Actionable listener;
    /**
     * Thread of the last background load; each call to loadAll or loadFeeds replaces it.
     */
    static Thread worker;

    /**
     * Resolves a feed name to its handler in two steps: sys.df.<name> gives the feed's position,
     * then sys.df.<position>.dh gives the handler name. For example, a feed "news" configured
     * second with data-handler="h" resolves to "h". Feeds that are unknown or have no handler use
     * the default handler name.
     */
    private static Store openStore(String name, boolean silent)
    {
        String dh = null; int id;
        // -1 marks a name that loadFeedConfig never recorded.
        if ((id=AppState.getInt("sys.df." + name, -1)) != -1)
            dh = AppState.getProperty("sys.df." + id + ".dh");
        if (dh == null)
            dh = "pharo.data";
        return AppState.loadStore(dh);
    }

    /**
     * Walks the data/feed elements of /data.xml with a 1-based position counter and stores three
     * settings per named feed: position to name, name to position, and an optional handler.
     * Unnamed feeds are skipped but still use up a position.
     */
    private static void loadFeedConfig()
    {
        if (!ready)
        {
            XmlNode root; int[] indices; String nm, dh;
            root = AppState.loadXml("/data.xml"); indices = new int[2];
            indices[0] = 1; indices[1] = 1; XmlNode n;
            n = root.getChild("data", indices);
            String keep = AppState.getAttribute(n, "keep");
            // Charset name used later by ResourceCache.decode to turn feed bytes into text.
            dataFormat = AppState.getAttribute(n, "format");
            feedDocument = root;
            indices[1] = 1;
            // The second index selects the k-th feed inside the first data element; the loop ends
            // when no k-th feed exists.
            for (; (n=root.getChild("data/feed", indices)) != null; indices[1]++)
            {
                if ((nm=AppState.getAttribute(n, "name")) != null)
                {
                    AppState.setSetting("sys.df." + indices[1] + ".nm", nm, false);
                    AppState.setSetting("sys.df." + nm, "" + indices[1], false);
                    if ((dh=AppState.getAttribute(n, "data-handler")) != null)
                        AppState.setSetting("sys.df." + indices[1] + ".dh", dh, false);
                }
            }
            // The counter stops one past the last feed, so subtracting 1 gives the number of feed
            // elements, unnamed ones included; run iterates 1..count and skips positions that have
            // no name.
            AppState.setSetting("sys.df.count", "" + (indices[1] - 1), false);
            // Only the exact value "true" keeps the parsed document in memory.
            if (keep == null || keep.compareTo("true") != 0)
                feedDocument = null;
            ready = true;
        }
    }

    /**
     * Restores the "$system" scope from the default handler, waits for progress to stop, and only
     * on success copies it into sysStore. If no store can be loaded, sysStore keeps its previous
     * value.
     */
    public static void initSystem()
    {
        if (progressState == null) progressState = new ProgressState();
        progressState.listener = null; progressState.reset();
        Store store;
        if ((store=AppState.loadStore("pharo.data")) != null)
        {
            store.restore("$system", progressState);
            if (isSystemLoaded()) // success!
            {
                sysStore = new DataStore();
                sysStore.load(store);
            }
        }
    }

    /**
     * Looks in the design panel's store first and falls back to the system copy. A hit needs both
     * the name and the exact type to match, so an item stored under another type is treated as
     * absent. Returns null when neither store has it.
     */
    public static Object getCached(String name, int type)
    {
        DataStore viewStore; Object obj = null;
        if ((viewStore=DesignPanel.getStore()) != null)
            if (viewStore.getType(name) == type)
                obj = viewStore.getItem(name);
        if (obj == null && sysStore != null)
            if (sysStore.getType(name) == type)
                obj = sysStore.getItem(name);
        return obj;
    }

    // returns the current store only when it belongs to the named scope
    public static DataStore getStore(String name)
    {
        if (name != null && currentName != null && currentName.compareTo(name) == 0)
            return currentStore;
        return null;
    }

    /**
     * After this, getStore returns null for every name until another scope is loaded.
     */
    public static void reset()
    {
        currentStore = null; currentName = null;
    }

    /**
     * Restores one scope on the calling thread and makes it the current scope. The DataStore is
     * loaded from the store before restore runs.
     */
    public static void loadFeed(String name, Actionable listener)
    {
        loadFeedConfig();
        if (name != null)
        {
            if (progressState == null) progressState = new ProgressState();
            progressState.listener = null; progressState.reset();
            Store store;
            if ((store=openStore(name, false)) != null)
            {
                currentStore = new DataStore();
                currentStore.load(store); currentName = name;
                store.restore(name, progressState);
            }
        }
    }

    /**
     * Does not call loadFeedConfig, so an unconfigured name falls back to the default handler.
     */
    public static void clearFeed(String name)
    {
        Store store;
        if ((store=openStore(name, false)) != null)
            store.clearCache(name);
    }
    
    /**
     * Resolving names and preparing progressState are both left to the worker thread (see run).
     */
    public static void loadAll(Actionable listener)
    {
        loadFeedConfig();
        Downloader dl = new Downloader();
        dl.names = null; dl.pending = true; dl.listener = listener;
        worker = new Thread(dl);
        worker.start();
    }

    /**
     * Prepares progressState on the calling thread before the worker starts, then loads the
     * semicolon-separated names in order. A null or empty scope starts nothing and leaves the
     * listener untouched.
     */
    public static void loadFeeds(String scope, Actionable listener)
    {
        if (scope != null && scope.length() != 0)
        {
            loadFeedConfig();
            if (progressState == null) progressState = new ProgressState();
            progressState.listener = listener; progressState.reset();
            Downloader dl = new Downloader();
            dl.names = AppState.splitString(scope, ';');
            dl.pending = false; dl.listener = null;
            worker = new Thread(dl);
            worker.start();
        }
    }

    /**
     * Blocks the caller, checking every 100 ms until the shared progress stops running. Returns
     * false if no load was ever prepared.
     */
    public static boolean isSystemLoaded()
    {
        boolean ok = false;
        if (progressState != null)
        {
            while (progressState.running)
                try { Thread.sleep(100); } catch (Exception ex) { }
            ok = progressState.success;
        }
        return ok;
    }

    /**
     * Loads each named scope in order. For each one it opens the store, makes it current, keeps a
     * system copy for "$system", finds the feed's configuration node by its recorded position, and
     * passes it to store.start. The done count rises for every name, including null names or names
     * without a store.
     */
    private void loadNext()
    {
        String name; int i, id; Store store; XmlNode x;
        progressState.total = names.length;
        for (i=0; i<names.length; i++)
        {
            name = names[i];
            if (name != null && (store=openStore(name, false)) != null)
            {
                x = null;
                currentStore = new DataStore();
                currentStore.load(store); currentName = name;
                if (name.compareTo("$system") == 0) // make a backup!
                {
                    sysStore = new DataStore(); sysStore.load(store);
                }
                if ((id=AppState.getInt("sys.df." + name, -1)) != -1)
                {
                    int fileLoaded = 0;
                    if (feedDocument == null)
                    {
                        feedDocument = AppState.loadXml("/data.xml");
                        fileLoaded = 1; // set dispose flag
                    }
                    if (feedDocument != null)
                    {
                        // Same addressing as loadFeedConfig: first data element, id-th feed.
                        int[] indices = {1, id};
                        x = feedDocument.getChild("data/feed", indices);
                        // dispose
                        if (fileLoaded == 1) feedDocument = null;
                    }
                }
                // x stays null for a scope with no recorded position, so the store starts without
                // a configuration node.
                store.start(name, x, progressState);
            }
            // Checked after each start, so a load that clears running stops the remaining names.
            if (!progressState.running) break; // interrupted
            progressState.done++; // one more done
        }
    }

    /**
     * For loadAll, builds the scope from positions 1..count. For example, feeds "a", an unnamed
     * feed and "c" give count 3 and the scope "a;c". With no named feeds it reports 100 and
     * returns without touching progressState.
     */
    public final void run()
    {
        if (pending)
        {
            // -1 marks progress as indeterminate while the names are gathered.
            if (listener != null) listener.setProgress(-1);
            int n, i; String scope = "", name;
            loadFeedConfig();
            n = AppState.getInt("sys.df.count", 0);
            for (i=1; i<=n; i++)
            {
                if ((name=AppState.getProperty("sys.df." + i + ".nm")) != null && name.length() > 0)
                {
                    if (scope.length() > 0) scope += ";";
                    scope += name;
                }
            }
            if (scope.length() > 0)
            {
                if (progressState == null) progressState = new ProgressState();
                progressState.listener = listener; progressState.reset();
                names = AppState.splitString(scope, ';');
                pending = false;
                listener = null;
            }
            else // no data-feeds available -- that's OK
            {
                if (listener != null)
                    listener.setProgress(100);
                return;
            }
        }
        loadNext();
    }

    /**
     * Follows redirects until a non-redirect response, sends two identifying headers, then reads
     * the body one byte at a time into a growing buffer. On any exception it logs, calls
     * onError(1) and returns null. The finally block releases the busy flag and closes the stream
     * and the connection.
     */
    public static byte[] download(String httpUrl, Actionable listener)
    {
        HttpConnection c = null;
        DataInputStream is = null;

        byte[] data = null;
        int size = 0, ch = 0, p = 0, pLast = -1;
        boolean lockWorker = false, knownSize;
        try
        {
            lockWorker = false; knownSize = false;
            String url = httpUrl;
            while (url != null)
            {
                // mark the platform busy while the connection is being opened
                if (!AppState.ready) 
                { AppState.setBusy(true); lockWorker = true; }
                c = (HttpConnection)Connector.open(url);
                // Cleared right after opening; if the open throws, the finally block clears it
                // instead.
                if (lockWorker) { AppState.setBusy(false); lockWorker = false; }
                // Takes the first non-empty of three system properties, or an empty string if none
                // is set.
                String ua = System.getProperty("microedition.platform");
                if (ua == null || ua.length() == 0) ua = System.getProperty("device.model");
                if (ua == null || ua.length() == 0) ua = System.getProperty("device.name");
                if (ua == null) ua = "";
                c.setRequestProperty("x-Nimbo-User-agent", ua);
                // forward the user agent the application was downloaded with
                String downloadUa = AppState.midlet.getAppProperty("DOWNLOADED_WITH_USER_AGENT");
                if (downloadUa != null && downloadUa.length() > 0) c.setRequestProperty("x-Nimbo-Download-UA", downloadUa);
                    
                // Reading the response code sends the request, so both headers must already be set
                // at this point.
                switch (c.getResponseCode()) 
                {
                case HttpConnection.HTTP_TEMP_REDIRECT:
                case HttpConnection.HTTP_MOVED_TEMP:
                case HttpConnection.HTTP_MOVED_PERM:
                case HttpConnection.HTTP_SEE_OTHER:
                    String s = c.getHeaderField("Location");
                    // a location starting with "/*" gets the current host prepended
                    if (s != null && s.startsWith("/*")) 
                    { StringBuffer buf = new StringBuffer(); buf.append("http://"); buf.append(c.getHost()); buf.append(':'); buf.append(c.getPort()); buf.append(s); s = buf.toString(); }
                    c.close(); url = s;
                    break;
                // Any status other than these four redirects ends the loop, and that response's
                // body is read.
                default: url = null; break;
                }
            }
            is = c.openDataInputStream();
            // A negative length means the server did not send a size, so progress is reported as
            // indeterminate.
            int contentLength = (int)c.getLength();
            if (contentLength >= 0)
            {
                knownSize = true; size = contentLength;
            }
            else
                size = 4096;
            // the buffer starts small and grows with the bytes actually received
            data = new byte[Math.min(size, 4096)];
            if (!knownSize && listener != null) listener.setProgress(-1);
            while ((ch=is.read()) != -1) 
            {
                if (p >= data.length)
                {   // grow buffer
                    // Grows by at least 4096 bytes and otherwise doubles: 4096 becomes 8192, then
                    // 16384.
                    byte[] b = new byte[data.length + Math.max(data.length, 4096)];
                    System.arraycopy(data, 0, b, 0, data.length);
                    data = b;
                }
                data[p++] = (byte)ch;
                if (knownSize && size > 0 && listener != null)
                {
                    // Example with a size of 2000: the first byte gives 0, raised to 1; the last
                    // byte gives 100, held at 99. The listener is called only when the percentage
                    // changes, and 100 is sent after the loop ends.
                    int pValue = p * 100 / size; if (pValue <= 0) pValue = 1;
                    if (pValue >= 100) pValue = 99;
                    if (pValue != pLast) { listener.setProgress(pValue); pLast = pValue; }
                }
            }
            // 5000 bytes read into an 8192-byte buffer are copied to a 5000-byte array; an empty
            // body gives an empty array rather than null.
            if (p < data.length)
            {   // cut data to reflect actual download size
                byte[] b = new byte[p];
                System.arraycopy(data, 0, b, 0, p);
                data = b;
            }
            if (listener != null) listener.setProgress(100);
        } 
        catch (Exception ex) 
        { 
            AppState.logError("sys.error", "download error: " + ex.getMessage());
            if (listener != null) listener.onError(1);
            return null;
        }
        finally
        {            
            if (lockWorker) AppState.setBusy(false);
            if (is != null) try { is.close(); } catch (IOException ioe) { }
            if (c != null) try { c.close(); } catch (IOException ioe) { }
        }
        return data;
    }
    
    /**
     * Same download without progress or error callbacks.
     */
    public static byte[] download(String httpUrl) { return download(httpUrl, null); }
}
