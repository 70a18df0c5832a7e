/*
 * Holds the data for one site and reads it from the site's XML content into that model with SAX.
 * SiteDataParaser.parse opens SG_PATH + "content.xml" and feeds it to a SiteDataHandler. The
 * handler tracks a level state so that shared child names such as latitude, item or description
 * reach the right object. It fills SITE_DATA with map, anchors, points, collection, traffic and
 * routes, and finalizes everything when the closing site element arrives. SG_PATH, SG_ID and a
 * non-null SITE_TYPES list must be set before parsing. MoreData.Handler separately turns a
 * more/item list into items pointing into the Android assets.
 */
package com.tc.sg;

import android.content.Context;
import android.util.Log;

import com.tc.TCData;
import com.tc.TCData.TCAlbumData;
import com.tc.TCData.TCSGTrafficData;
import com.tc.TCUtil;
import com.tc.mall.MallData;
import com.tc.mall.MallData.MallFloorData;
import com.tc.mall.MallData.MallPOIData;
import com.tc.sg.SGData.PoiData.PoiPoint;
import com.touchchina.cityguide.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SGData {
	/**
	 * Passed with each point type to SGSettings.getPoiShow, so the show/hide setting is looked up
	 * per site.
	 */
	public int SG_ID;
	
	public String SG_NAME;
	/**
	 * Concatenated with relative paths ("content.xml", "tiles/map", item urls and icons, images,
	 * audio urls) with no separator added, so it must already end with one for those paths to be
	 * well formed.
	 */
	public String SG_PATH;
	public String SG_FLURRY;
	public String SG_COVER_PATH;
	public String SG_APPLICATION;
	
	public PoiAudio MY_AUDIO;
	
	/**
	 * Must be a non-null list before parsing: the handler scans it and appends one SiteType per
	 * new point type. At the end of the site element, mapData.siteTypes is set to this same list
	 * object.
	 */
	public List<SiteType> SITE_TYPES;
	/**
	 * One point category: the raw type text, its display name and whether points of that type are
	 * checked for showing.
	 */
	public static class SiteType{
		String type;
		String name;
		boolean isCheck;
		
		public SiteType(String type, String name, boolean isCheck) {
			this.type = type;
			this.name = name;
			this.isCheck = isCheck;
		}
	}
	
	public SiteData SITE_DATA;
	public MoreData MORE_DATA;
	/**
	 * Filled entirely by SiteDataHandler; a fresh instance replaces SITE_DATA when a site element
	 * starts.
	 */
	public static class SiteData {
		public boolean audio;
		
		/**
		 * When true, point coordinates in the XML are used as given; otherwise the handler
		 * multiplies them by two.
		 */
		public boolean doubled;
		
		public boolean location;
		
		public MapData mapData;
		public CollectionData collectionData;
		/**
		 * A single entry built from the item inside the more element; its url is filled when that
		 * item closes.
		 */
		public CollectionData.Item moreData;
		
		public SGAlbumData ALBUM_DATA;
		public SGTrafficData TRAFFIC_DATA;
		public RouteData routeData;
		
		public static class SGAlbumData extends TCAlbumData {}
		public static class SGTrafficData extends TCSGTrafficData { }
		/**
		 * Each route keeps its name attribute, description text, and a list of contents, each
		 * content being one comma-split text value.
		 */
		public static class RouteData {
			public static class Content {
				String[] contentArray;
			}
			public static class Route {
				public String name;
				public String description;
				public List<Content> contents;
			}
			public List<Route> routes;
		}
		public static class CollectionData{
			public List<Item> items;
			public static class Item{
				public String name;
				public String icon;
				public String url;
				public String description;
			}
		}
		
		/**
		 * A SAX callback handler that writes straight into the SGData it was given. It is stateful
		 * across callbacks: level, poiPoint, item, tempAudio and route hold the element currently
		 * being built, so it depends on the document's nesting order, e.g. audio after point and
		 * content after route.
		 */
		public static class SiteDataHandler extends DefaultHandler{
			private Context context;
			private SGData sgData;
			/**
			 * The innermost recognised context (one of the *_LEVEL values); end-of-element
			 * branches check it before assigning text, so text outside the expected parent is
			 * dropped.
			 */
			private int level;
			private String tag;
			/**
			 * Text of the current element; cleared at each start tag and trimmed at each end tag.
			 */
			private StringBuffer sb = new StringBuffer();
			private CollectionData.Item item;
			private PoiPoint poiPoint;
			private PoiPoint.Audio tempAudio;
			private RouteData.Route route;
			
			public SiteDataHandler(Context context, SGData sgData) {
				this.sgData = sgData;
				this.context = context;
			}
			
			/**
			 * Distinct tags for the level state; only identity matters, not order or gaps between
			 * values.
			 */
			private static final int SITE_LEVEL = 1;
			private static final int MAP_LEVEL = 2;
			private static final int LT_ANCHOR_LEVEL = 3;
			private static final int RB_ANCHOR_LEVEL = 4;
			private static final int COLLECTION_LEVEL = 5;
			private static final int COLLECTION_ITEM_LEVEL = 6;
			private static final int TRANSPORT_ITEM_LEVEL = 7;
			private static final int MORE_LEVEL = 8;
			private static final int MORE_ITEM_LEVEL = 9;
			private static final int POINTS_LEVEL = 10;
			private static final int POINT_LEVEL = 11;
			private static final int ALBUM_LEVEL = 12;
			private static final int IMG_LEVEL = 14;
			
			private static final int ROUTES_LEVEL = 15;
			private static final int ROUTE_LEVEL = 16;
			private static final int DESCRIPTION_LEVEL = 17;
			private static final int CONTENT_LEVEL = 18;
			
			private static final int IDLE_LEVEL = -1;
			// Poi.Audio=POINT_Level
			
			private boolean contains(String type){
				// Linear scan by type text; it keeps SITE_TYPES free of duplicate types as points
				// are read.
				for(SiteType o : sgData.SITE_TYPES){
					if(o.type.equals(type))
						return true;
				}
				return false;
			}
			
			@Override
			public void startDocument() throws SAXException {
				super.startDocument();
				tag = null;
				// Starting at IDLE_LEVEL means item, img or anchor elements before their parents
				// match no branch.
				level = IDLE_LEVEL;
			}
			

			@Override
			public void startElement(String uri, String localName, String qName,
					Attributes attributes) throws SAXException {
				super.startElement(uri, localName, qName, attributes);

				tag = localName;
				// Clearing here means a parent's text before a child is discarded; endElement only
				// ever reads text gathered since the latest start tag.
				sb.delete(0, sb.length());
				
				if ("site".equals(localName)) {
					
					level = SITE_LEVEL;
					sgData.SITE_DATA = new SiteData();
					sgData.SG_NAME = attributes.getValue("name");
					
					// Any value other than exactly "YES", including a missing attribute, leaves
					// the flag false.
					if ("YES".equals(attributes.getValue("audio"))) {
						sgData.SITE_DATA.audio = true;
					} else {
						sgData.SITE_DATA.audio = false;
					}
					
					if ("YES".equals(attributes.getValue("location"))) {
						sgData.SITE_DATA.location = true;
					} else {
						sgData.SITE_DATA.location = false;
					}
					
					if ("YES".equals(attributes.getValue("doubled"))) {
						sgData.SITE_DATA.doubled = true;
					} else {
						sgData.SITE_DATA.doubled = false;
					}
					
				} else if ("map".equals(localName)) {
					
					level = MAP_LEVEL;
					sgData.SITE_DATA.mapData = new MapData();
					// The map's tiles sit under the site folder, e.g. SG_PATH "sites/a/" gives
					// "sites/a/tiles/map".
					sgData.SITE_DATA.mapData.tilesPath = sgData.SG_PATH + "tiles/map";
					sgData.SITE_DATA.mapData.width = Integer.parseInt(attributes.getValue("width"));
					sgData.SITE_DATA.mapData.height = Integer.parseInt(attributes.getValue("height"));
					// The smaller logarithm of the width/640 and height/960 ratios, floored to an
					// int. For a 2560x3840 map both ratios are 4; for 1280x3840 they are 2 and 4,
					// so the width side decides.
					sgData.SITE_DATA.mapData.maxLevel = (int) Math.floor(Math.min(
							TCUtil.log2(sgData.SITE_DATA.mapData.width / 640.0),
							TCUtil.log2(sgData.SITE_DATA.mapData.height / 960.0)));
					
				} else if ("anchor".equals(localName)) {
					
					// Anchors are read only when location is YES. The first anchor fills ltAnchor
					// and the second fills rbAnchor; any later one matches neither branch and
					// leaves level at MAP_LEVEL, so its latitude and longitude are ignored.
					if (sgData.SITE_DATA.location
							&& sgData.SITE_DATA.mapData.ltAnchor == null
							&& sgData.SITE_DATA.mapData.rbAnchor == null) {
						
						level = LT_ANCHOR_LEVEL;
						sgData.SITE_DATA.mapData.ltAnchor = new MapData.Anchor();
						sgData.SITE_DATA.mapData.ltAnchor.mapPoint = new MapData.MapPoint();
						sgData.SITE_DATA.mapData.ltAnchor.gpsPoint = new MapData.GpsPoint();
						sgData.SITE_DATA.mapData.ltAnchor.mapPoint.x = Integer.parseInt(attributes.getValue("x"));
						sgData.SITE_DATA.mapData.ltAnchor.mapPoint.y = Integer.parseInt(attributes.getValue("y"));
						
					} else if (sgData.SITE_DATA.location
							&& sgData.SITE_DATA.mapData.ltAnchor != null
							&& sgData.SITE_DATA.mapData.rbAnchor == null){
						level = RB_ANCHOR_LEVEL;
						sgData.SITE_DATA.mapData.rbAnchor = new MapData.Anchor();
						sgData.SITE_DATA.mapData.rbAnchor.mapPoint = new MapData.MapPoint();
						sgData.SITE_DATA.mapData.rbAnchor.gpsPoint = new MapData.GpsPoint();
						sgData.SITE_DATA.mapData.rbAnchor.mapPoint.x = Integer.parseInt(attributes.getValue("x"));
						sgData.SITE_DATA.mapData.rbAnchor.mapPoint.y = Integer.parseInt(attributes.getValue("y"));
					}
					
				} else if ("collection".equals(localName)) {
					
					level = COLLECTION_LEVEL;
					sgData.SITE_DATA.collectionData = new CollectionData();
					sgData.SITE_DATA.collectionData.items = new ArrayList<CollectionData.Item>();
					
				} else if ("item".equals(localName)) {

					// The same tag name is routed by level. Closing a collection item resets level
					// to COLLECTION_LEVEL, so each sibling item under collection is read the same
					// way.
					if (level == COLLECTION_LEVEL) {
						
						level = COLLECTION_ITEM_LEVEL;
						item = new CollectionData.Item();
						item.name = attributes.getValue("name");
						item.icon = attributes.getValue("icon");
						item.description = attributes.getValue("description");
						
					} else if (level == MORE_LEVEL) {
						
						level = MORE_ITEM_LEVEL;
						sgData.SITE_DATA.moreData = new CollectionData.Item();
						sgData.SITE_DATA.moreData.name = attributes.getValue("name");
						String icon = attributes.getValue("icon");
						// An empty icon attribute falls back to the bundled list_more icon; a
						// non-empty one is relative to SG_PATH.
						int length = icon.length();
						if (length > 0) {
							sgData.SITE_DATA.moreData.icon = sgData.SG_PATH + icon;
						} else {
							sgData.SITE_DATA.moreData.icon = "file:///android_asset/icon/list_more.png";
						}
						sgData.SITE_DATA.moreData.description = attributes.getValue("description");
						
					}
				} else if ("transport".equals(localName)) {
					
					level = TRANSPORT_ITEM_LEVEL;
					sgData.SITE_DATA.TRAFFIC_DATA = new SGTrafficData();
					
				} else if ("more".equals(localName)) {
					
					level = MORE_LEVEL;
					
				} else if ("points".equals(localName)) {
					
					level = POINTS_LEVEL;
					sgData.SITE_DATA.mapData.poiData = new PoiData();
					
				} else if ("point".equals(localName)) {
					
					level = POINT_LEVEL;
					// The point is added to the list before its child elements are read; later end
					// tags fill its fields through the poiPoint reference. Example: with doubled
					// false, x="150" is stored as 300.
					poiPoint = new PoiData.PoiPoint();
					// Point coordinates are scaled by two unless the site data is already doubled
					poiPoint.mapPoint.x = (sgData.SITE_DATA.doubled ? 1 : 2) * Integer.parseInt(attributes.getValue("x"));
					poiPoint.mapPoint.y = (sgData.SITE_DATA.doubled ? 1 : 2) * Integer.parseInt(attributes.getValue("y"));
					sgData.SITE_DATA.mapData.poiData.addPoiPoint(poiPoint);
					
				} else if ("album".equals(localName)) {
					
					level = ALBUM_LEVEL;
					
				} else if ("audio".equals(localName)) {
					
					// Level becomes POINT_LEVEL so audiodesc and audiourl pass their checks; the
					// list is created only at a point's first audio, leaving audios null for
					// points without any.
					level = POINT_LEVEL;
					if (poiPoint.audios == null) {
						poiPoint.audios = new ArrayList<PoiPoint.Audio>();
						poiPoint.playingAudioIndex = 0;
					}
					tempAudio = new PoiPoint.Audio();
					tempAudio.name = attributes.getValue("name");
					
				} else if ("img".equals(localName)) {
					
					// Only an img inside album counts. A second img finds level already at
					// IMG_LEVEL and leaves it there, so every img of the album is still collected.
					if (level == ALBUM_LEVEL) {
						
						level = IMG_LEVEL;
						
					}
					
				} else if("routes".equals(localName)) {
					
					level = ROUTES_LEVEL;
					sgData.SITE_DATA.routeData = new RouteData();
					sgData.SITE_DATA.routeData.routes = new ArrayList<RouteData.Route>();
					
				} else if("route".equals(localName)) {
					
					// The route is added to the list at once and completed in place by later
					// description and content elements.
					level = ROUTE_LEVEL;
					route = new RouteData.Route();
					route.contents = new ArrayList<RouteData.Content>();
					sgData.SITE_DATA.routeData.routes.add(route);
					route.name = attributes.getValue("name");
					
				} else if("description".equals(localName)) {
					
					level = DESCRIPTION_LEVEL;
					
				} else if("content".equals(localName)) {
					
					level = CONTENT_LEVEL;
					
				}
			}
			

			@Override
			public void characters(char[] ch, int start, int length)
					throws SAXException {
				super.characters(ch, start, length);
				
				// Text arrives in pieces, which are appended as they are; endElement trims the
				// whole, so spaces between the pieces stay.
				String chars = new String(ch, start, length);
				// [\n, \r]
				
				sb.append(chars);
				
			}

			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				super.endElement(uri, localName, qName);
				
				tag = null;
				// Trimming the joined text removes surrounding whitespace and newlines once; the
				// buffer then holds the trimmed value, which the branches below read.
				String text = sb.toString().trim();
				sb.delete(0, sb.length()).append(text);
				
				if ("site".equals(localName)) {
					
					int count = 0;
					// Gathers every point's images, in the order the points were read, into one
					// site album; count ends up equal to the album's size.
					sgData.SITE_DATA.ALBUM_DATA = new SGAlbumData();
					sgData.SITE_DATA.ALBUM_DATA.name = context.getString(R.string.sg_album);
					sgData.SITE_DATA.ALBUM_DATA.album = new ArrayList<String>();
					for (PoiPoint point : sgData.SITE_DATA.mapData.poiData.poiPoints) {
						count += point.album.size();
						for (String s : point.album) {
							sgData.SITE_DATA.ALBUM_DATA.album.add(s);
						}
					}
					
					// The photo entry goes in at index 0, so it is always first in the collection;
					// its description is the image count followed by the sg_photos string, e.g. 12
					// followed by that text.
					CollectionData.Item photo = new CollectionData.Item();
					photo.icon = "file:///android_asset/icon/list_photos.png";
					photo.name = context.getString(R.string.sg_album);
					photo.description = count + context.getString(R.string.sg_photos);
					photo.url = "photos://";
					sgData.SITE_DATA.collectionData.items.add(0, photo);
					
					
					for (CollectionData.Item item : sgData.SITE_DATA.collectionData.items) {
						if(item.url.contains("trafficinfo")) {
							item.url = "traffic://" + item.url;
						} else if(item.url.contains(".html")) {
							item.url = "html://" + item.url;
						}

						if(TCData.USE_2X) {
							int dotIndex = item.icon.lastIndexOf(".");

							String baseName = item.icon.substring(0, dotIndex);
							String extension = item.icon.substring(dotIndex);
							item.icon = baseName + "@2x" + extension;
						}
					}
					
					// Orders points by ascending map y. The sort happens after the album is built,
					// so album order follows document order, not this sorted order.
					Comparator<PoiPoint> c = new Comparator<PoiData.PoiPoint>() {

						@Override
						public int compare(PoiPoint lhs, PoiPoint rhs) {
							return lhs.mapPoint.y - rhs.mapPoint.y;
						}
					};
					
					Collections.sort(sgData.SITE_DATA.mapData.poiData.poiPoints, c);
					
					sgData.SITE_DATA.mapData.siteTypes = sgData.SITE_TYPES;
					
					return;
				}
				
				
				// The same element name is routed by level to the first anchor, the second anchor
				// or the transport entry; at any other level the value is dropped.
				if ("latitude".equals(localName)) {
					
					if (level == LT_ANCHOR_LEVEL) {
						if (sgData.SITE_DATA.location)
							sgData.SITE_DATA.mapData.ltAnchor.gpsPoint.lat = Double.parseDouble(sb.toString());
					} else if (level == RB_ANCHOR_LEVEL) {
						if (sgData.SITE_DATA.location) 
							sgData.SITE_DATA.mapData.rbAnchor.gpsPoint.lat = Double.parseDouble(sb.toString());
					} else if (level == TRANSPORT_ITEM_LEVEL) {
						sgData.SITE_DATA.TRAFFIC_DATA.lat = Double.parseDouble(sb.toString());
					}
					
				} else if ("longitude".equals(localName)) {
					
					if (level == LT_ANCHOR_LEVEL) {
						if (sgData.SITE_DATA.location)
							sgData.SITE_DATA.mapData.ltAnchor.gpsPoint.lon = Double.parseDouble(sb.toString());
					} else if (level == RB_ANCHOR_LEVEL) {
						if (sgData.SITE_DATA.location) 
							sgData.SITE_DATA.mapData.rbAnchor.gpsPoint.lon = Double.parseDouble(sb.toString());
					} else if (level == TRANSPORT_ITEM_LEVEL) {
						sgData.SITE_DATA.TRAFFIC_DATA.lon = Double.parseDouble(sb.toString());
					}
					
				} else if ("anchor".equals(localName)) {

					level = MAP_LEVEL;
					
				} else if ("item".equals(localName)) {
					
					if (level == COLLECTION_ITEM_LEVEL) {
						
						level = COLLECTION_LEVEL;
						// The item's text is its page path relative to the site, e.g.
						// "pages/food.html" with SG_PATH "sites/a/" gives
						// "sites/a/pages/food.html".
						item.url = sgData.SG_PATH + sb;
						
						if (item.icon.length() == 0) {
							int endIndex = item.url.lastIndexOf(".html");
							int startIndex = item.url.lastIndexOf("/");
							String middle = item.url.substring(startIndex + 1, endIndex);
							item.icon = "file:///android_asset/icon/list_" + middle + ".png";
						} else {
							item.icon = sgData.SG_PATH + item.icon;
						}
						sgData.SITE_DATA.collectionData.items.add(item);
						
					} else if (level == MORE_ITEM_LEVEL) {
						
						sgData.SITE_DATA.moreData.url = sgData.SG_PATH + sb;
						
					}
					
				} else if ("address".equals(localName)) {
					
					if (level == TRANSPORT_ITEM_LEVEL) {
						sgData.SITE_DATA.TRAFFIC_DATA.address = sb.toString();
					}
					
				} else if ("subway".equals(localName)) {
					
					if (level == TRANSPORT_ITEM_LEVEL) {
						sgData.SITE_DATA.TRAFFIC_DATA.subway = sb.toString();
					}
					
				} else if ("bus".equals(localName)) {
					
					if (level == TRANSPORT_ITEM_LEVEL) {
						sgData.SITE_DATA.TRAFFIC_DATA.bus = sb.toString();
					}
					
				} else if ("taxi".equals(localName)) {
					
					if (level == TRANSPORT_ITEM_LEVEL) {
						// The taxi entry also records the site name, taken from the site element's
						// name attribute read earlier.
						sgData.SITE_DATA.TRAFFIC_DATA.siteName = sgData.SG_NAME;
						sgData.SITE_DATA.TRAFFIC_DATA.taxi.url = sgData.SG_PATH + sb.toString();
					} 
					
				} else if ("taxidest".equals(localName)) {
					
					if (level == TRANSPORT_ITEM_LEVEL) {
						sgData.SITE_DATA.TRAFFIC_DATA.taxi.destination = sb.toString();						
					}
					
				} else if ("taxitel".equals(localName)) {
					
					if (level == TRANSPORT_ITEM_LEVEL) {
						sgData.SITE_DATA.TRAFFIC_DATA.taxi.telephone = sb.toString();
					}
					
				} else if ("id".equals(localName)) {
					
					if (level == POINT_LEVEL) {
						poiPoint.id = Integer.parseInt(sb.toString());
					}
					
				} else if ("title".equals(localName)) {
					
					if (level == POINT_LEVEL) {
						poiPoint.title = sb.toString();
					}
					
				} else if ("type".equals(localName)) {
					
					if (level == POINT_LEVEL) {
						poiPoint.type = sb.toString();
						
						// Each type seen for the first time adds one SiteType; its display name
						// and checked state come from SGUtil and SGSettings for this site's SG_ID.
						if(!contains(sb.toString()))
							sgData.SITE_TYPES.add(new SiteType(sb.toString(), SGUtil.getTypeName(context, sb.toString()),
								SGSettings.getPoiShow(context, sgData.SG_ID, sb.toString())));
					}
					
				} else if ("level".equals(localName)) {
					
					if (level == POINT_LEVEL) {
						poiPoint.level = Integer.parseInt(sb.toString());
					}
					
				} else if ("rating".equals(localName)) {
					
					if (level == POINT_LEVEL) {
						poiPoint.rate = Float.parseFloat(sb.toString());
					}
					
				} else if ("ratecount".equals(localName)) {
					
					if (level == POINT_LEVEL) {
						poiPoint.rateCount = Integer.parseInt(sb.toString());
					}
					
				} else if ("img".equals(localName)) {
					
					// Image paths are relative to the site and are stored on the point; the site
					// album is built from them later.
					if (level == IMG_LEVEL) {
						poiPoint.album.add(sgData.SG_PATH + sb.toString());
					}
					
				} else if ("album".equals(localName)) {
					
					// An album without img children ends at ALBUM_LEVEL.
					if (level == IMG_LEVEL || level == ALBUM_LEVEL) {
						
						level = POINT_LEVEL;
						
					}
					
				} else if ("url".equals(localName)) {
					
					if (level == POINT_LEVEL) {
						
						poiPoint.url = sgData.SG_PATH + sb.toString();
						
					}
					
				} else if ("audiodesc".equals(localName)) {
					
					if (level == POINT_LEVEL) {
						
						tempAudio.description = sb.toString();
						
					}
					
				} else if ("audiourl".equals(localName)) {
					
					if (level == POINT_LEVEL) {
						
						tempAudio.url = sgData.SG_PATH + sb.toString();
						
						// Static flags on SGService make the support check run once, for the first
						// audio url seen, and that result is reused for later audio urls and
						// sites.
						if (!SGService.hasSetIsAudioSupport) {
							SGService.isAudioSupport = PoiAudio.isAudioSupport(context, tempAudio.url);
							SGService.hasSetIsAudioSupport = true;
						}
						
					}
					
				} else if ("audio".equals(localName)) {
					
					// The audio is appended only when its element closes, after audiodesc and
					// audiourl have filled tempAudio.
					poiPoint.audios.add(tempAudio);
					
				} else if ("routes".equals(localName) || "route".equals(localName)) {
					
				} else if ("description".equals(localName)) {
					
					if (level == DESCRIPTION_LEVEL) {
						route.description = sb.toString();
					}
					
				} else if ("content".equals(localName)) {
					
					if (level == CONTENT_LEVEL) {
						RouteData.Content content = new RouteData.Content();
						// Each content text becomes one array of comma-separated parts, e.g.
						// "a,b,c" gives three entries; whitespace around each part is kept.
						content.contentArray = sb.toString().split(",");
						route.contents.add(content);
					}
					
				}
			}
			
			
			@Override
			public void endDocument() throws SAXException {
				super.endDocument();
			}
		}
		
		public static class SiteDataParaser {
			
			private static final String TAG = SiteDataParaser.class.getSimpleName();
			
			public static void parse(Context context, SGData sgData) {
				// Reads the site's content.xml under SG_PATH; the stream is closed by the overload
				// below in every case.
				InputStream inputStream = TCUtil.getFileInputStream(context, sgData.SG_PATH + "content.xml");
				parse(context, sgData, inputStream);
			}
			
			private static void parse(Context context, SGData sgData, InputStream inputStream) {
				
				try {
					
					// The setFeature calls must precede newSAXParser so the parser is created with
					// external entities off; if a feature is unsupported the warning is logged and
					// parsing still goes ahead.
					SAXParserFactory factory = SAXParserFactory.newInstance();
					// Do not resolve external entities; skipped where the parser lacks these features
					try {
						factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (SAXException e) {
						Log.w(TAG, "external entity features not supported", e);
					} catch (ParserConfigurationException e) {
						Log.w(TAG, "external entity features not supported", e);
					}
					SAXParser saxParser = factory.newSAXParser();
					SiteDataHandler handler = new SiteDataHandler(context, sgData);
					
					InputSource is = new InputSource(inputStream);
					// The input is always decoded as UTF-8, whatever the XML declaration says.
					is.setEncoding("UTF-8");
					saxParser.parse(is, handler);
					
				} catch (ParserConfigurationException e) {
					Log.e(TAG, "static void parse(Context context, SGData sgData, InputStream inputStream)", e);
				} catch (SAXException e) {
					Log.e(TAG, "static void parse(Context context, SGData sgData, InputStream inputStream)", e);
				} catch (IOException e) {
					Log.e(TAG, "static void parse(Context context, SGData sgData, InputStream inputStream)", e);
				} finally {
					// Closing in finally releases the stream whether parsing succeeded or failed.
					try {
						if (inputStream != null) {
							inputStream.close();
						}
					} catch (IOException e) {
						Log.e(TAG, "static void parse(Context context, SGData sgData, InputStream inputStream)", e);
					}
				}
				
			}
		}
	}
	
	public static class MapData{
		public MapData(){}
		/**
		 * Builds a one-point map for a mall POI on its floor: size and tiles come from that floor,
		 * and the POI's coordinates are used unscaled. No anchors or site types are set.
		 */
		public MapData(MallPOIData.POI mallPOI){
			MallFloorData.Floor floor = MallFloorData.getFloor(mallPOI.floorIndex);
			this.width = floor.width;
			this.height = floor.height;
			
			// Same rule as for site maps, using the floor's width and height.
			this.maxLevel =(int)Math.floor(Math.min(TCUtil.log2(width / 640.0), TCUtil.log2(height / 960.0)));
			
			this.poiData = new PoiData();
			this.poiData.poiPoints = new ArrayList<PoiData.PoiPoint>();
			PoiData.PoiPoint poiPoint = new PoiData.PoiPoint();
			poiPoint.title = mallPOI.name;
			poiPoint.mapPoint = new MapPoint();
			poiPoint.mapPoint.x = mallPOI.x;
			poiPoint.mapPoint.y = mallPOI.y;
			poiPoint.type = mallPOI.mapIcon;
			this.poiData.poiPoints.add(poiPoint);
			// Tiles for malls live under the mall folder, per floor name, e.g. "tiles/" +
			// floor.name.
			this.tilesPath = MallData.MALL_PATH + "tiles/" + floor.name;
			this.name = floor.name;
		}
		
		public String name;
		public int width;
		public int height;
		public String tilesPath;
		public int maxLevel;
		
		public Anchor ltAnchor;
		public Anchor rbAnchor;
		public PoiData poiData;
		
		public List<SiteType> siteTypes; 
		
		/**
		 * Pairs a map pixel with a GPS coordinate; both parts start non-null, and the site handler
		 * replaces them with fresh objects.
		 */
		public static class Anchor {
			public MapPoint mapPoint = new MapPoint();
			public GpsPoint gpsPoint = new GpsPoint();
		}
		
		public static class GpsPoint implements Serializable {
			public double lon;
			public double lat;
			
			public GpsPoint() {}
			
			public GpsPoint(double lat, double lon) {
				this.lat = lat;
				this.lon = lon;
			}
		}
		
		public static class MapPoint implements Serializable {
			public int x;
			public int y;
			
			public MapPoint() {}
			public MapPoint(int x, int y) {
				this.x = x;
				this.y = y;
			}
			
			/**
			 * Copies the coordinates so the new point can be rescaled without changing the source.
			 */
			public MapPoint(MapPoint mapPoint) {
				this.x = mapPoint.x;
				this.y = mapPoint.y;
			}
			
			/**
			 * Multiplies both coordinates by 2^level; the compound assignment narrows the double
			 * result back to int, e.g. x=300 with level 2 becomes 1200.
			 */
			public void restore(int level) {
				this.x *= Math.pow(2.0, level);
				this.y *= Math.pow(2.0, level);
			}
			
			/**
			 * The inverse of restore; division narrows to int, so odd values lose their remainder,
			 * e.g. x=301 with level 1 becomes 150, and restore(1) then gives 300.
			 */
			public void level(int level) {
				x /= Math.pow(2, level);
				y /= Math.pow(2, level);
			}
		}
		
		public static class ScreenPoint implements Serializable {
			public int x;
			public int y;
			
			public ScreenPoint() {}
			
			public ScreenPoint(int x, int y) {
				this.x = x;
				this.y = y;
			}
		}
		
	}
	
	public static class PoiData implements Serializable{
		
		/**
		 * Starts empty, so a points element with no point children still gives an empty list,
		 * which the site-end code iterates and sorts.
		 */
		public List<PoiPoint> poiPoints = new ArrayList<PoiData.PoiPoint>();
		
		public void addPoiPoint(PoiPoint poiPoint) {
			poiPoints.add(poiPoint);
		}
		
		public static class PoiPoint implements Serializable{

			private static final long serialVersionUID = 1L;
			public int id;
			public MapData.MapPoint mapPoint = new MapData.MapPoint();
			public MapData.GpsPoint gpsPoint = new MapData.GpsPoint();
			public String title;
			public String type;
			public int level;
			
			public float rate;
			public int rateCount;
			public ArrayList<String> album = new ArrayList<String>();
			public String url;
			/**
			 * Null until the point's first audio element; playingAudioIndex is set to 0 at that
			 * moment.
			 */
			public ArrayList<Audio> audios;
			public int playingAudioIndex;
			
			public boolean hasVisited;
			int index;
			
			public static class Audio implements Serializable {

				public String name;
				
				public String description;
				
				public String url;
				
			}
			
		}
	}
	
	public static class MoreData {
		
		/**
		 * Only filled by Handler, which adds each item as it starts.
		 */
		private List<Item> moreItems = new ArrayList<Item>();
		
		public List<Item> getMoreItems() {
			return moreItems;
		}
		
		public static class Item {
			public String title;
			public String icon;
			public String url;
		}
		
		/**
		 * Reads a more/item list, creating a new MoreData at each more element and adding one Item
		 * per item element. An item must come after a more element, because it is added to the
		 * moreData created there.
		 */
		public static class Handler extends DefaultHandler {
			
			private String tag;
			private MoreData moreData;
			private int level;
			private Item item;
			private String characters;
			
			private static final int MORE_LEVEL = 1;
			private static final int ITEM_LEVEL = 2;
			
			private static final int IDLE_LEVEL = -1;
			
			public MoreData getMoreData() {
				return moreData;
			}
			
			@Override
			public void characters(char[] ch, int start, int length)
					throws SAXException {
				super.characters(ch, start, length);
				
				String chars = new String(ch, start, length);
				// [\n, \r]
				if (chars.trim().length() > 0) {
					characters = chars;
				}
			}
			
			@Override
			public void endDocument() throws SAXException {
				super.endDocument();
			}
			
			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				super.endElement(uri, localName, qName);
				
				tag = null;
				
				if ("more".equals(localName)) {
					
					level = MORE_LEVEL;
					
				} else if ("item".equals(localName)) {
					
					level = ITEM_LEVEL;
					
				}
			}
			
			@Override
			public void startDocument() throws SAXException {
				super.startDocument();
				
				tag = null;
				level = IDLE_LEVEL;
			}
			

			@Override
			public void startElement(String uri, String localName, String qName,
					Attributes attributes) throws SAXException {
				super.startElement(uri, localName, qName, attributes);

				tag = localName;
				
				if ("more".equals(localName)) {
					
					level = MORE_LEVEL;
					// A second more element replaces the earlier result, so getMoreData returns
					// only the last list, and null if none was seen.
					moreData = new MoreData();
					
				} else if ("item".equals(localName)) {
					
					level = ITEM_LEVEL;
					item = new Item();
					item.icon = "file:///android_asset/" + attributes.getValue("icon");
					item.title = attributes.getValue("title");
					item.url = "file:///android_asset/" + attributes.getValue("url");
					
					if(TCData.USE_2X) {
						int dotIndex = item.icon.lastIndexOf(".");

						String baseName = item.icon.substring(0, dotIndex);
						String extension = item.icon.substring(dotIndex);
						item.icon = baseName + "@2x" + extension;
					}
					
					
					// Items keep document order; they are added as they start, since all their
					// data comes from attributes.
					moreData.moreItems.add(item);
				}
			}
			
		}
	}
}
