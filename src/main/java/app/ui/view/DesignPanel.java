/*
 * Builds a panel of child widgets from an XML design description and forwards paint, input and
 * lifecycle calls to them in array order. init finds the design (inline, through a src reference,
 * or through the node's design attribute), creates one widget per item element from its class
 * attribute and places it relative to the panel origin, so setBounds must run before init. The
 * static state is shared by all panels: one data store, a listener list, a table of named integers
 * that fill indices in "dat:" paths, and a single cursor that open, advance and close use to step
 * through repeated data nodes.
 */
package app.ui.view;

import app.core.xml.XmlNode;
import app.core.xml.XmlParser;
import app.ads.overlay.AppState;
import app.ads.overlay.Widget;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;

public final class DesignPanel implements Widget {
	int originX;
	int originY;
	int width;
	int height;
	/**
	 * Design size that init stores and hands on to each child's init; -1 until init runs.
	 */
	private int designWidth;
	private int designHeight;
	/**
	 * Child widgets in document order, with no null entries once init finishes; null when the
	 * design has no items.
	 */
	private Widget[] items;
	private static DataStore store;
	private static DataListener[] listeners;
	private static int listenerCount;
	/**
	 * Named integers, created on the first write; parseIntOr reads it when a string is not a
	 * number, so a name such as "row" in a path index resolves to its stored value.
	 */
	private static Hashtable intValues;
	/**
	 * Cursor for open and advance: the key that holds the current index, the path reloaded on each
	 * step, and a node that, when set, replaces the store root as the base for resolve.
	 */
	private static String currentKey="";
	private static String currentPath="";
	private static XmlNode currentNode;
	
	public DesignPanel() {
		designWidth=designHeight=-1;
		items=null;
	}
	
	/**
	 * Builds a standalone text panel by wrapping the arguments in a one-item design of class
	 * "text"; returns null if parsing or setup throws.
	 */
	public static Widget createText(String text,
			int x,int y,int w,int h,
			boolean autoScroll,boolean vertical,
			String font,int color,
			String halign,String valign) {
		return buildText(text,x,y,w,h,autoScroll,vertical,font,color,
				halign,valign,null);
	}
	
	private static Widget buildText(String text,
			int x,int y,int w,int h,
			boolean autoScroll,boolean vertical,
			String font,int color,
			String halign,String valign,
			String extra) {
		try {
			DesignPanel panel=new DesignPanel();
			StringBuffer xml
				=new StringBuffer().append("<design><item ").append("class=\"text\"");
				xml.append(" halign=\"").append(halign).append("\"");
				xml.append(" valign=\"").append(valign).append("\"");
				xml.append(" scroll-mode=\"").append(autoScroll?"auto":"manuel").append("\"");
				xml.append(" scroll-direction=\"").append(vertical?"vertical":"horizontal");
				xml.append("\"");
				xml.append(" font=\"").append(font).append("\"");
				xml.append(" color=\"").append(color).append("\">");
				// Only the body text is escaped; the attribute values are appended as given.
				xml.append(XmlParser.encode(text)).append("</item></design>");
			String source=xml.toString();
			XmlNode node=new XmlParser().parse(source);
			// Bounds are set before init because init positions the item from the panel origin and
			// size.
			panel.setBounds(x,y,w,h);
			panel.init(AppState.getDesignWidth(),-1,node,false);
			return panel;
		} catch (Exception exception) {
			return null;
		}
	}
	
	public static DataStore getStore() {
		return store;
	}
	
	/**
	 * Starts an iteration: stores the cursor, seeds the counter key with 1 when it has no value,
	 * and returns the first node the path resolves to. An empty prefix leaves the cursor as it was
	 * and returns null. The counter affects the lookup only when the path names the key in its
	 * index list, e.g. "dat:entry#row" with key "row" loads entry 1, then advance loads entry 2.
	 */
	public static XmlNode open(String prefix,String name,XmlNode node) {
		if(prefix.length()!=0) {
			currentPath=prefix;
			currentKey=name;
			currentNode=node;
			if(getInt(currentKey)==-1) putInt(currentKey,1,false);
			return loadNode(currentPath);
		}
		return null;
	}
	
	public static XmlNode open(String prefix,String name) {
		return open(prefix,name,null);
	}
	
	/**
	 * Returns null with no change when the key has no value; otherwise it increments the counter
	 * and reloads the path, and on the first missing node it closes the cursor, which drops the
	 * counter.
	 */
	public static XmlNode advance() {
		int value=getInt(currentKey);
		if(value==-1) return null;
		value++;
		putInt(currentKey,value,false);
		XmlNode result=loadNode(currentPath);
		if(result==null) close();
		return result;
	}
	
	/**
	 * The key and path are cleared only if a path was open, but the base node is always dropped.
	 */
	public static void close() {
		if(currentPath.length()>0) {
			remove(currentKey);
			currentKey="";
			currentPath="";
		}
		currentNode=null;
	}
	
	private static XmlNode loadNode(String path) {
		return (XmlNode)resolve(path,true);
	}
	
	/**
	 * Returns the text or attribute the path addresses, or "" when the path does not resolve.
	 */
	public static String getString(String path) {
		Object obj=resolve(path,false);
		if(obj!=null) return (String)obj;
		return "";
	}
	
	// Resolves a "dat:name[.attribute][#i,j,...]" path against the current node or the store's root.
	private static Object resolve(String path,boolean asNode) {
		String indexList="";
		String attribute="";
		try {
			if(path.indexOf("dat:")!=0) return null;
			String nodeName=path.substring(4,path.length());
			int dot=nodeName.indexOf(".");
			if(dot>=0) {
				nodeName=nodeName.substring(0,dot);
				int hash=path.indexOf("#");
				if(hash>=0) attribute=path.substring(path.indexOf(".")+1,hash);
				else attribute=path.substring(path.indexOf(".")+1,path.length());
			} else {
				int hash=nodeName.indexOf("#");
				if(hash>=0) nodeName=nodeName.substring(0,hash);
			}
			// Example: "dat:item.title#2,3" gives node name "item", attribute "title" and index
			// list "2,3"; without a dot, everything from '#' on is cut from the name.
			int hashPos=path.indexOf("#");
			if(hashPos>=0) indexList=path.substring(hashPos+1,path.length());
			// The open cursor's node takes precedence over the store root; with neither, nothing
			// resolves.
			XmlNode root=currentNode;
			if(root==null) root=store!=null?store.getRoot():null;
			if(root==null) return null;
			String rest=indexList;
			int count=0;
			for(int i=0;i<rest.length();i++) {
				if(rest.charAt(i)==',') count++;
			}
			// Each comma-separated part becomes one index, and a part that is not a number is
			// looked up among the named integers with 1 as the fallback, so an empty list yields
			// {1}.
			int[] indices;
			if(count>0) {
				count++;
				indices=new int[count];
				int pos=0;
				int comma=rest.indexOf(",");
				while(comma>=0) {
					String part=rest.substring(0,comma);
					rest=rest.substring(comma+1,rest.length());
					comma=rest.indexOf(",");
					indices[pos]=parseIntOr(part,1);
					pos++;
				}
				indices[count-1]=parseIntOr(rest,1);
			} else {
				indices=new int[1];
				indices[0]=parseIntOr(rest,1);
			}
			// Returns the found node when asNode is set, otherwise the attribute or, with no
			// attribute, the node text, with null turned into ""; any exception, such as one from
			// a malformed path, gives null.
			XmlNode found=root.getChild(nodeName,indices);
			if(found==null) return null;
			if(asNode) return found;
			String value;
			if(attribute.length()>0) value=AppState.getAttribute(found,attribute);
			else value=AppState.getText(found);
			if(value==null) value="";
			return value;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * True only when the binding has a '#' and the key occurs as a substring of the text after it;
	 * e.g. "dat:img#row" matches key "row".
	 */
	public static boolean matchesFilter(String binding,String key) {
		boolean match=false;
		int i;
		if((i=binding.indexOf("#"))>=0) {
			String filter=binding.substring(i+1,binding.length());
			match=filter.indexOf(key)>=0;
		}
		return match;
	}
	
	/**
	 * A numeric string gives its own value, a stored name gives its value, and anything else gives
	 * -1, which open and advance treat as no counter.
	 */
	public static int getInt(final String key) {
		return parseIntOr(key,-1);
	}
	
	private static int parseIntOr(final String key,final int fallback) {
		try {
			return Integer.parseInt(key);
		} catch (Exception ex) {
			if(intValues!=null) {
				final Integer value=(Integer)intValues.get(key);
				if(value!=null) {
					return value.intValue();
				}
			}
			return fallback;
		}
	}
	
	public static void remove(final String key) {
		if(intValues!=null) intValues.remove(key);
	}
	
	public static void setInt(final String key,final int value) {
		putInt(key,value,false);
	}
	
	/**
	 * Stores the value in the table, which is created on first use; listeners are told only when
	 * notify is set, as setIntNotify does, while setInt stays silent.
	 */
	private static void putInt(final String key,final int value,
			final boolean notify) {
		if(intValues==null) intValues=new Hashtable();
		intValues.put(key,new Integer(value));
		if(notify) notifyListeners(key,value);
	}
	
	public static void setIntNotify(final String key,final int value) {
		putInt(key,value,true);
	}
	
	/**
	 * Listeners are kept in registration order, starting from an array of ten; the same listener
	 * added twice is called twice.
	 */
	public static void addListener(final DataListener l) {
		if(listeners==null) {
			listeners=new DataListener[10];
			listeners[0]=l;
			listenerCount=1;
		} else if(listenerCount==listeners.length-1) {
			final int newLength=listeners.length<<1;
			final DataListener[] arr
				=new DataListener[newLength];
			for(int n=0;n<listenerCount;n++)
				arr[n]=listeners[n];
			arr[listenerCount]=l;
			clearListeners();
			listenerCount=listeners.length;
			listeners=arr;
		} else {
			listeners[listenerCount]=l;
			listenerCount++;
		}
	}
	
	/**
	 * Calls each registered listener in registration order with the changed key.
	 */
	private static void notifyListeners(final String changedKey,
			final int i) {
		for(int n=0;n<listenerCount;n++)
			listeners[n].onDataChanged(changedKey);
	}
	
	private static void clearListeners() {
		for(int i=0;i<listenerCount;i++) listeners[i]=null;
		listenerCount=0;
	}
	
	public final void init(final int designW,final int designH,final XmlNode node,final boolean flag) {
		designWidth=designW;
		designHeight=designH;
		final int[] indexHolder={1};
		XmlNode designNode=null;
		// The store is static, so only the first panel initialised (or the first after
		// clearAll(true)) loads it, from the first "data" child's alias, fetching the feed when it
		// is not yet held.
		if(store==null) {
			final XmlNode dataNode=node.getChild("data",new int[]{1});
			if(dataNode!=null) {
				final String alias=AppState.getAttribute(dataNode,"alias");
				store=Downloader.getStore(alias);
				if(store==null) {
					Downloader.loadFeed(alias,null);
					Downloader.isSystemLoaded();
					store=Downloader.getStore(alias);
				}
			}
		}
		// The design comes from an inline design child, from the document its src names, or from
		// the node's own design attribute; with none of these the panel has no items.
		XmlNode designElement=node.getChild("design",indexHolder);
		if(designElement!=null) {
			String ref=AppState.getAttribute(designElement,"src");
			if(ref==null||ref.length()<=0) {
				designNode=designElement;
			} else {
				XmlNode refNode=AppState.loadXml(ref);
				designNode=refNode.getChild("design",new int[]{1});
			}
		} else {
			String ref=AppState.getAttribute(node,"design");
			if(ref==null) {
				
			} else {
				XmlNode refNode=AppState.loadXml(ref);
				designNode=refNode.getChild("design",new int[]{1});
			}
		}
		if(designNode!=null) {
			final int[] itemIndex={1};
			XmlNode itemNode=null;
			int itemCount;
			try {
				// Counts items by probing 1-based indices until getChild returns null; a failure
				// while counting is treated as no items.
				for(;;) {
					itemNode=designNode.getChild("item",itemIndex);
					if(itemNode==null) {
						break;
					}
					itemIndex[0]=itemIndex[0]+1;
				}
				itemCount=itemIndex[0]-1;
			} catch (Exception ex) {
				itemCount=0;
			}
			items=null;
			if(itemCount>0) {
				items=new Widget[itemCount];
				itemIndex[0]=1;
				for(int index=0;index<itemCount;index++) {
					XmlNode child=null;
					if((child=designNode.getChild("item",itemIndex))!=null) {
						String className=AppState.getAttribute(child,"class");
						if(className!=null) {
							String normalized=className.toLowerCase();
							// Plain and "pharo."-prefixed class names map to the built-in widgets
							// and are compared case-insensitively; any other name is passed to the
							// midlet's createView.
							if(normalized.compareTo("img")==0||
									normalized.compareTo("pharo.img")==0) {
								items[index]=new ImageItem(this);
							} else if(normalized.compareTo("list")==0||
									normalized.compareTo("pharo.list")==0) {
								items[index]=new ListWidget(this);
							} else if(normalized.compareTo("text")==0||
									normalized.compareTo("pharo.text")==0) {
								items[index]=new ScrollText(this);
							} else if(normalized.compareTo("rect")==0||
									normalized.compareTo("pharo.rect")==0) {
								items[index]=new RectItem(this);
							} else if(normalized.compareTo("anim")==0||
									normalized.compareTo("pharo.anim")==0) {
								items[index]=new AnimItem(this);
							} else {
								items[index]=AppState.midlet.createView(normalized);
							}
							if(items[index]!=null) {
								// x and y are offsets from the panel origin, while width and
								// height are absolute and default to the panel size; values that
								// do not parse are ignored. For example, a panel at (10,20) with
								// item x="5" and width="30" gives bounds (15,20,30,panel height).
								int posX=originX;
								int posY=originY;
								int itemW=width;
								int itemH=height;
								String attr;
								if((attr=AppState.getAttribute(child,"x"))!=null) {
									try {
										posX+=Integer.parseInt(attr);
									} catch (Exception ex) {
										
									}
								}
								if((attr=AppState.getAttribute(child,"y"))!=null) {
									try {
										posY+=Integer.parseInt(attr);
									} catch (Exception ex) {
										
									}
								}
								if((attr=AppState.getAttribute(child,"width"))!=null) {
									try {
										itemW=Integer.parseInt(attr);
									} catch (Exception ex) {
										
									}
								}
								if((attr=AppState.getAttribute(child,"height"))!=null) {
									try {
										itemH=Integer.parseInt(attr);
									} catch (Exception ex) {
										
									}
								}
								items[index].setBounds(posX,posY,itemW,itemH);
								items[index].init(designWidth,designHeight,child,false);
							}
						}
					}
					// Advances even when the slot stays null, so the array index and the element
					// index stay in step.
					itemIndex[0]=itemIndex[0]+1;
				}
				// an item without a class, or of a class that no factory creates, is left out
				int kept=0;
				for(int index=0;index<itemCount;index++)
					if(items[index]!=null) items[kept++]=items[index];
				if(kept<itemCount) {
					Widget[] widgets=new Widget[kept];
					System.arraycopy(items,0,widgets,0,kept);
					items=widgets;
				}
			}
		}
	}
	
	public final void setBounds(int x,int y,int w,int h) {
		originX=x;
		originY=y;
		width=w;
		height=h;
	}
	
	public final void paint(Graphics g) {
		if(items!=null) {
			// Children draw inside the panel's clip, which is restored after them.
			AppState.pushClip(g,originX,originY,width,height);
			for(int i=0;i<items.length;i++)
				(items[i]).paint(g);
			AppState.popClip(g);
		}
	}
	
	public final void pointerPressed(int x,int y) {
		if(items!=null) {
			for(int i=0;i<items.length;i++)
				(items[i]).pointerPressed(x,y);
		}
	}
	
	public final void pointerReleased(int x,int y) {
		if(items!=null) {
			for(int i=0;i<items.length;i++)
				(items[i]).pointerReleased(x,y);
		}
	}
	
	/**
	 * Moves the panel origin and every child by the same delta, so child positions stay relative.
	 */
	public final void moveBy(int dx,int dy) {
		originX+=dx;
		originY+=dy;
		if(items!=null) {
			for(int i=0;i<items.length;i++)
				(items[i]).moveBy(dx,dy);
		}
	}
	
	public final void onShow() {
		if(items!=null) {
			for(int i=0;i<items.length;i++)
				(items[i]).onShow();
		}
	}
	
	public final void onHide() {
		if(items!=null) {
			for(int i=0;i<items.length;i++) (items[i]).onHide();
		}
	}
	
	/**
	 * With releaseData set, drops the static listeners and the store shared by every panel, so the
	 * next init reloads the store; children are always cleared without releasing.
	 */
	public final void clearAll(boolean releaseData) {
		if(releaseData) {
			clearListeners();
			store=null;
		}
		if(items!=null) {
			for(int i=0;i<items.length;i++)
				(items[i]).clearAll(false);
		}
	}
	
	public final void tick() {
		if(items!=null) {
			for(int i=0;i<items.length;i++)
				(items[i]).tick();
		}
	}
	
	public final void keyPressed(int keyCode,int gameAction) {
		if(items!=null) {
			for(int i=0;i<items.length;i++)
				(items[i]).keyPressed(keyCode,gameAction);
		}
	}
	
	public final void keyReleased(int keyCode,int gameAction) {
		if(items!=null) {
			for(int i=0;i<items.length;i++)
				(items[i]).keyReleased(keyCode,gameAction);
		}
	}
	
	public final void pointerDragged(int x,int y) {
		if(items!=null) {
			for(int i=0;i<items.length;i++)
				(items[i]).pointerDragged(x,y);
		}
	}
}
