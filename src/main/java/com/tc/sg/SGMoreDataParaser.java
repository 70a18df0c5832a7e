/*
 * Parses the bundled sg_more_data.xml asset into a MoreData object, using a SAX parser and the
 * handler nested in MoreData. The public parse opens the asset through TCUtil and passes the
 * stream to the private overload.
 */
package com.tc.sg;

import android.content.Context;
import android.util.Log;

import com.tc.TCUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class SGMoreDataParaser {
    private static final String TAG = SGMoreDataParaser.class.getSimpleName();
    
    public static SGData.MoreData parse(Context context){
        return parse(context,TCUtil.getFileInputStream(context, "file:///android_asset/sg_more_data.xml"));
    }
    
    private static SGData.MoreData parse(Context context,InputStream inputStream){
        SGData.MoreData moreData = null;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser  saxParaser    = factory.newSAXParser();
            SGData.MoreData.Handler moreDataHandler = new SGData.MoreData.Handler();
            saxParaser.parse(inputStream, moreDataHandler);
            // The result is read from the handler only after parse returns. On a
            // parser-configuration, SAX or I/O error the exception is logged and null is returned,
            // so callers must cope with a missing MoreData.
            moreData = moreDataHandler.getMoreData();
        } catch (ParserConfigurationException e) {
            Log.e(TAG, " static SiteData parse(InputStream inputStream) ",e);
        } catch (SAXException e) {
            Log.e(TAG, " static SiteData parse(InputStream inputStream) ",e);
        } catch (IOException e) {
            Log.e(TAG, " static SiteData parse(InputStream inputStream) ",e);
        }
        return moreData;
    }
}
