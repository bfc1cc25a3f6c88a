/*
 * Fetches the update description through JsonHelper.getUpdate and parses it as XML, with itself as
 * the SAX content handler. The collected values are exposed in public fields, and compareVersion
 * then decides whether a version and update time are newer than another.
 */
package com.velbevel.net;

import com.google.gson.JsonParseException;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateHandler extends DefaultHandler {
	public String curVersion;
	public String supVsersion;
	public String address;
	public int lastUpdateTime;
	public boolean isUpdate;

	/**
	 * Holds the text of the element being read. It is created in startDocument and dropped in
	 * endDocument, so the callbacks only work within one parse.
	 */
	private CharArrayWriter charWrite;
	@Override
	public void startDocument() throws SAXException {
		charWrite = new CharArrayWriter();
		super.startDocument();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		// Clearing on every start tag means each end tag sees only the text since the most recent
		// opening tag, so the fields expect leaf elements.
		charWrite.reset();
		super.startElement(uri, localName, name, attributes);
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may deliver one element's text in several chunks; appending keeps all of them.
		charWrite.write(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// Matching uses localName, which the namespace-aware factory in parseUpdateXML fills in;
		// unknown elements are ignored.
		if (localName.equals("curVersion")) {
			curVersion = charWrite.toString();
		} else if (localName.equals("supportVsersion")) {
			supVsersion = charWrite.toString();
		} else if(localName.equals("address")){
			address = charWrite .toString();
		} else if(localName.equals("lastUpdateTime")){
			// Text that is not a plain integer, including surrounding whitespace, throws
			// NumberFormatException out of the parse.
			lastUpdateTime = Integer.parseInt(charWrite .toString());
		}
	}

	@Override
	public void endDocument() throws SAXException {
		charWrite = null;
		super.endDocument();
	}
	
	public static UpdateHandler parseUpdateXML() throws HttpResponseException, ClientProtocolException, SocketException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException, ParserConfigurationException, SAXException{
		String xmlText = JsonHelper.instance().getUpdate();
		UpdateHandler handler = null;
		// A null reply returns null rather than an empty handler, so callers must check before
		// reading the fields.
		if(xmlText != null){
			handler = new UpdateHandler();
			SAXParserFactory spfactory = SAXParserFactory.newInstance();
			spfactory.setNamespaceAware(true);
			SAXParser saxParser = spfactory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			// 不解析外部实体
			try {
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// 解析器不支持这些特性时沿用默认设置
			}
			xmlReader.setContentHandler(handler);
			InputSource source = new InputSource(new StringReader(xmlText));
			xmlReader.parse(source);
		}
		return handler;
	}
	
	public static boolean compareVersion(String oldVersion,int oldTime,String newVersion,int newTime ){
		// Returns true only when the new pair is strictly newer; null on either side counts as not
		// newer.
		if(oldVersion == null){
			return false;
		}
		if(newVersion == null){
			return false;
		}
		
		// The update time decides first; versions are compared only when both times are equal.
		if(oldTime > newTime){
			return false;
		} else if(oldTime < newTime){
			return true;
		}
		// Only the first two dot-separated parts are read. Comparing 1.2 with 1.10 gives 2 < 10,
		// so true; 1.2.5 against 1.2.9 counts as equal, so false. A version without a dot throws
		// ArrayIndexOutOfBoundsException.
		String[] oldVerS = oldVersion.split("\\.");
		int oldVer1 = Integer.parseInt(oldVerS[0]);
		int oldVer2 = Integer.parseInt(oldVerS[1]);
		
		String[] newVerS = newVersion.split("\\.");
		int newVer1 = Integer.parseInt(newVerS[0]);
		int newVer2 = Integer.parseInt(newVerS[1]);
		
		if(newVer1 > oldVer1){
			return true;
		} else if(newVer1 < oldVer1){
			return false;
		} else {
			if(newVer2 > oldVer2){
				return true;
			} else {
				return false;
			}
		}
	}
}
