/*
 * Acts as a Store for one feed. start fetches the feed's XML from a local path or a URL and parses
 * it. With caching, it saves the raw XML and then appends each referenced item's downloaded bytes,
 * with an index of name, type and record position. Without caching, it downloads images into
 * memory. restore rebuilds the same state from record 1 (the document) and record 2 (the index),
 * and getType and getItem answer lookups from the index or the in-memory images. Progress is split
 * into count + 2 steps: fetch, parse, and one step for each item.
 */
package app.ui.view;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import app.core.xml.XmlNode;
import app.core.xml.XmlParser;
import app.ads.overlay.AppState;

// cached data
public final class ResourceCache implements Store, Runnable
{
    private int state; // 2-fetching, 3-restoring
    /**
     * useCache follows the node's cache="true" attribute on start and is always true after
     * restore.
     */
    private boolean useCache; private String sourceUrl; private String cacheName;
    /**
     * Parsed feed document; null when a restore fails.
     */
    private Actionable listener; private XmlNode result;
    /**
     * total is the number of progress steps (items + 2); document is the feed's configuration node
     * from data.xml.
     */
    private int total; private XmlNode document;
    private int count; private int[] types;
    /**
     * Parallel arrays filled by parseItems; both are released once the items have been cached or
     * loaded.
     */
    private String[] names; private String[] sources;
    /**
     * indexMap maps a name to its parse position during fetch, and to its record number after
     * rebuildCache or readIndex. images maps names to Images when caching is off.
     */
    private Hashtable indexMap; private Hashtable images;
    
    /**
     * Runs the whole fetch on the caller's thread; run repeats the fetch only while state is 2.
     */
    public final void start(String name, XmlNode node, Actionable listener)
    {
        this.listener = listener;
        state = 2; cacheName = name; document = node;
        String cache = AppState.getAttribute(node, "cache");
        useCache = cache != null && cache.compareTo("true") == 0;
        sourceUrl = AppState.getAttribute(node, "src");
        fetch();
    }
    
    /**
     * Falls back to the platform default charset when the configured encoding is missing or
     * rejected.
     */
    private static String decode(byte[] data)
    {
        String text;
        if (Downloader.dataFormat != null && Downloader.dataFormat.length() > 0)
        {
            try { text = new String(data, Downloader.dataFormat); }
            catch (Exception ex) { text = new String(data); }
        }
        else
            text = new String(data);
        return text;
    }
    
    /**
     * Reads record 1 as the document and then loads the index. A missing record or a parse failure
     * ends in onError(-1).
     */
    public final void restore(String name, Actionable listener)
    {
        this.listener = listener; state = 3;
        cacheName = name; useCache = true; document = null; result = null;
        if (listener != null) listener.setProgress(-1);
        byte[] data;
        if ((data = AppState.loadBytes("sys_cache_" + cacheName, 1)) != null)
            try 
            {
                result = new XmlParser().parse(decode(data));
                readIndex();
                if (listener != null) listener.setProgress(100);
                return;
            }
            catch (Exception ex) { result = null; }
        if (listener != null) listener.onError(-1);
    }
    
    /**
     * Index layout: an int entry count, then for each entry a UTF name, an int type and an int
     * record number. A read error stops silently, leaves whatever was already read, and skips
     * setting count.
     */
    private void readIndex()
    {
        byte[] data; int i, len; int ofs;
        if ((data = AppState.loadBytes("sys_cache_" + cacheName, 2)) != null)
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            try
            {
                if ((len = dis.readInt()) > 0)
                {
                    types = new int[len]; indexMap = new Hashtable();
                    for (i=0; i<len; i++)
                    {
                        String name = dis.readUTF();
                        int type = dis.readInt();
                        ofs = dis.readInt();
                        indexMap.put(name, new Integer(ofs));
                        types[i] = type;
                    }
                }
                count = len;
            }
            catch (Exception ioe) { }
        }
    }
    
    public final XmlNode getDocument() { return result; }
    
    /**
     * With caching, the stored record number minus 3 indexes types, so record 5 reads types[2];
     * positions outside the array give -1. Without caching, only names with a loaded image report
     * type 1.
     */
    public final int getType(String name)
    {
        if (useCache)
        {
            if (types != null && indexMap != null)
            {
                Integer idx = (Integer)indexMap.get(name);
                if (idx != null)
                {
                    int ofs = idx.intValue() - 3;
                    if (ofs >= 0 && ofs < types.length)
                        return types[ofs];
                }
            }
        }
        else // not caching
        {
            if (images != null && images.get(name) != null)
                return 1; // image
        }
        return -1;
    }
    
    /**
     * With caching, reads the item's record each time it is asked for and builds an Image for type
     * 1; other types are returned as raw bytes.
     */
    public final Object getItem(String name)
    {
        if (useCache)
        {
            if (types != null && indexMap != null)
            {
                Integer index = (Integer)indexMap.get(name);
                if (index != null)
                {
                    byte[] data = AppState.loadBytes("sys_cache_" + cacheName, index.intValue());
                    return (getType(name) == 1) ? (Object)Image.createImage(data, 0, data.length) : (Object)data;
                }
            }
            return null;
        }
        return images != null ? images.get(name) : null;
    }
    
    public final void run()
    { if (state == 2) fetch(); }
    
    /**
     * Each step is worth 100/total percent, and value is that step's completion in hundredths.
     * Example with total 4: inc is 2500, and step 3 at value 50 gives 50 + 12 = 62. The result is
     * kept between 1 and 99; 100 is sent separately on completion.
     */
    private void reportProgress(int step, int value)
    {
        if (listener != null)
        {
            int inc = 10000 / total;
            int p = inc * (step - 1) / 100 + inc * value / 10000;
            if (p <= 0) p = 1;
            if (p >= 100) p = 99;
            listener.setProgress(p);
        }
    }

    private void fetch()
    {
        // countItems gives an upper bound that sizes the arrays; parseItems later narrows count to
        // the items actually found.
        count = countItems(); total = count + 1 + 1;
        byte[] data;
        if (sourceUrl != null && sourceUrl.length() > 0)
        {
            // A source beginning with "/" is read as a local file; anything else is downloaded.
            if (sourceUrl.indexOf("/") == 0)
                data = AppState.readFile(sourceUrl);
            else
                data = Downloader.download(sourceUrl);
        }
        else
            data = "<no-xml/>".getBytes();
        
        reportProgress(1, 100);
        
        if (data != null)
        {
            String buf = decode(data);
            // check for '<fetch-local'
            if (buf.length() < 100 && buf.indexOf("<fetch-local") >= 0)
            {
                Actionable caller = listener;
                restore(cacheName, null); listener = caller;
                if (listener != null)
                    if (result != null)
                        listener.setProgress(100);
                    else
                        listener.onError(-3);
                return;
            }
            // The raw bytes are saved before parsing, so a document that later fails to parse is
            // still stored.
            if (useCache)
            {
                try
                {
                    String name = "sys_cache_" + cacheName;
                    AppState.saveBytes(name, data);
                }
                catch (Exception ex)
                {
                    AppState.logError("sys.error", "cache error: " + ex.getMessage());
                    listener.onError(-2);
                    return;
                }
            }
            result = null;
            try
            {
                // Any exception from parsing or item loading is reported as onError(404).
                result = new XmlParser().parse(buf);
                reportProgress(2, 100);
                if (useCache)
                {
                    if (count > 0)
                    {
                        names = new String[count]; indexMap = new Hashtable();
                        sources = new String[count]; types = new int[count];
                        // total is recomputed from the real item count so the per-item steps add
                        // up.
                        parseItems(); total = count + 1 + 1;
                        rebuildCache();
                    }
                    else
                        writeEmptyIndex();
                }
                else
                {
                    if (count > 0)
                    {
                        names = new String[count]; indexMap = new Hashtable();
                        sources = new String[count]; types = new int[count];
                        parseItems(); total = count + 1 + 1;
                        loadImages();
                    }
                }
            }
            catch (Exception ex) { if (listener != null) listener.onError(404); return; }
            if (listener != null) listener.setProgress(100);
        }
        else
            listener.onError(-3);
    }
    
    /**
     * Maps "img" to 1 and "fileset" to 4; any other value or a missing value gives 0.
     */
    private static int typeOf(String text)
    {
        int type = 0; //unknown
        if (text != null)
            if (text.compareTo("img") == 0) type = 1;
            else if (text.compareTo("fileset") == 0) type = 4;
        return type;
    }
    
    /**
     * Collects items from the configuration node in document order, skipping any name already
     * taken. A named item contributes itself. An unnamed fileset walks root/item in the fetched
     * document, taking up to 10 items. Any other unnamed item iterates a data-binding cursor over
     * the document, up to max items (10 by default, 0 if max is unparseable), with the bound value
     * used as both name and source.
     */
    private void parseItems()
    {
        String name, max, dataBinding, dataIterate; int i, n, type;
        int[] indices = {1}; XmlNode node, data;
        for (node=document.getChild("item", indices), i=0; node != null; node=document.getChild("item", indices))
        {
            if ((name=AppState.getAttribute(node, "name")) != null)
            {
                if (!indexMap.containsKey(name))
                {
                    indexMap.put(name, new Integer(i));
                    names[i] = name;
                    sources[i] = AppState.getAttribute(node, "src");
                    types[i] = typeOf(AppState.getAttribute(node, "type"));
                    i++;
                }
            }
            else
            {   // unnamed item: a file-set (up to 10 entries) or a data-bound list (up to 'max' entries, 10 by default)
                max = AppState.getAttribute(node, "max"); n = 10; type = typeOf(AppState.getAttribute(node, "type"));
                if (type == 4)
                {   // iterate the items under the root path
                    String path; int units, ux; int[] pathIndices;
                    if ((path=AppState.getAttribute(node, "root")) != null && path.length() > 0)
                    {
                        path += "/item";
                        // Counts path segments so each level gets an index. For example, root
                        // "a/b" becomes "a/b/item" with three indices, all 1, and only the last is
                        // advanced.
                        for (units=1, ux=0; ux<path.length(); ux++) if (path.charAt(ux) == '/') units++;
                        pathIndices = new int[units];
                        for (ux=0; ux<pathIndices.length; ux++) pathIndices[ux] = 1;
                        for (; (data=result.getChild(path, pathIndices)) != null; pathIndices[pathIndices.length-1]++)
                        {
                            String itemName = AppState.getAttribute(data, "name");
                            // Once n reaches 0 the walk continues but adds nothing more.
                            if (n > 0 && itemName != null && !indexMap.containsKey(itemName))
                            {
                                indexMap.put(itemName, new Integer(i));
                                names[i] = itemName;
                                sources[i] = AppState.getAttribute(data, "src");
                                types[i] = typeOf(AppState.getAttribute(data, "type"));
                                i++; n--;
                            }
                        }
                    }
                }
                else
                {
                    dataBinding = AppState.getAttribute(node, "data-binding");
                    dataIterate = AppState.getAttribute(node, "data-iterate");
                    if (max != null)
                        try { n = Integer.parseInt(max); }
                        catch (Exception ex) { n = 0; }
                    if (dataBinding != null)
                    {
                        // n > 0 stops the cursor when the limit is reached; close always runs
                        // afterwards.
                        for (data=DesignPanel.open(dataBinding, dataIterate, result); n > 0 && data != null; data=DesignPanel.advance())
                        {
                            name = DesignPanel.getString(dataBinding);
                            if (!indexMap.containsKey(name))
                            {
                                indexMap.put(name, new Integer(i));
                                names[i] = name;
                                sources[i] = name;
                                types[i] = type;
                                i++; n--;
                            }
                        }
                        DesignPanel.close();
                    }
                }
            }
            indices[0]++;
        }
        count = i;
    }
    
    /**
     * Reserves 1 slot per named item, 10 per fileset or unnamed item without max, and max slots
     * otherwise. For example, named + fileset + max="5" + unnamed without max gives 26. Any
     * exception yields 0.
     */
    private int countItems()
    {
        String max;
        int n, count;
        try
        {
            int[] indices = {1};
            XmlNode node;
            count = 0;
            for (node=document.getChild("item", indices); node != null; node=document.getChild("item", indices))
            {
                if (AppState.getAttribute(node, "name") != null)
                    count++;
                else if ((max=AppState.getAttribute(node, "max")) == null || typeOf(AppState.getAttribute(node, "type")) == 4)
                    count += 10;
                else
                {
                    n = 0;
                    if (max != null)
                        try { n = Integer.parseInt(max); }
                        catch (Exception ex) { n = 0; }
                    count += n;
                }
                indices[0]++;
            }
        }
        catch (Exception ex)
        { count = 0; } // no fatal error if the document couldn't be accessed
        return count;
    }
    
    /**
     * Writes the layout readIndex expects into record 2, using the compacted names and types and
     * the record numbers in indexMap.
     */
    private void writeIndex()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        int i; String name;
        try
        {
            dos.writeInt(count);
            for (i=0; i<count; i++)
            {
                name = names[i];
                dos.writeUTF(name);
                dos.writeInt(types[i]);
                dos.writeInt(((Integer)indexMap.get(name)).intValue());
            }
            AppState.writeBytes("sys_cache_" + cacheName, baos.toByteArray(), 2);
        }
        catch (Exception ioe) { }
    }
    
    /**
     * Appends an index holding zero entries, so a later restore finds an empty index.
     */
    private void writeEmptyIndex()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        try
        {
            dos.writeInt(0);
            AppState.writeBytes("sys_cache_" + cacheName, baos.toByteArray(), true);
        }
        catch (Exception ioe) { }
    }
       
    private void loadImages()
    {
        String src; int i; byte[] data; Image image;
        images = new Hashtable();
        for (i=0; i<count; i++)
        {
            if (sources[i] != null && sources[i].indexOf("http://") >= 0)
                if (types[i] == 1) // image
                    if ((data=Downloader.download(src=sources[i])) != null)
                    {
                        reportProgress(i+3, 50);
                        if ((image=Image.createImage(data, 0, data.length)) != null)
                            images.put(names[i], image);
                    }
            reportProgress(i+3, 100);
        }
        names = null; sources = null;
    }
    
    private void rebuildCache()
    {
        Hashtable h = new Hashtable();
        byte[] data; String src; int i, p, cacheCount;
        writeEmptyIndex(); cacheCount = 0;
        for (i=0; i<count; i++)
        {
            if (sources[i] != null && sources[i].indexOf("http://") >= 0)
            {
                if ((data=Downloader.download(src=sources[i])) != null)
                {
                    reportProgress(i+3, 50);
                    try
                    {
                        if ((p=AppState.writeBytes("sys_cache_" + cacheName, data, true)) >= 0)
                        {
                            h.put(names[i], new Integer(p));
                            names[cacheCount] = names[i]; types[cacheCount] = types[i];
                            cacheCount++;
                        }
                    }
                    catch (Exception ex) { }
                }
            }
            reportProgress(i+3, 100);
        }
        indexMap = null;
        indexMap = h; count = cacheCount;
        writeIndex();
        // dispose
        names = null; sources = null;
    }
    
    /**
     * Removes every record saved under this feed's cache name.
     */
    public final void clearCache(String name)
    {
        AppState.deleteRecord("sys_cache_" + name);
    }
}
