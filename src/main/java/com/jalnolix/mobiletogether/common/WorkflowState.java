/*
 * Per-workflow client state: the top page state, a stack of earlier page states, the location
 * provider id, the NFC start and receive flags, media player attributes and the server URL.
 * serialize writes the state to an XML string with a Root element holding TopPageState,
 * PageStateStack, ClientLocation, NFC and an optional MediaPlayer. parseState reads that layout
 * back, and the constructor calls it for any non-empty input. PageState is built as (scrollY,
 * activeTab, selText, selStart, selEnd).
 */
package com.jalnolix.mobiletogether.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.jalnolix.mobiletogether.common.MobileTogetherWorkingActivity.PageState;

public class WorkflowState {
	/**
	 * -1 until a provider is set or parsed; getId returns this value.
	 */
	private long providerId = -1;
	private boolean nfcStart = false;
	private boolean nfcReceive = false;
	/**
	 * Null means serialize writes no MediaPlayer element.
	 */
	private HashMap<String, String> mediaPlayerAttributes = null;

	private Stack<PageState> pageStateStack = new Stack<PageState>();
	/**
	 * Placeholder with scrollY -1, activeTab 0 and an empty selection text until state is parsed
	 * or set.
	 */
	private PageState topPageState = new PageState(-1, 0, "", 0, 0);
	
	private String serverUrl;

	/**
	 * serverStateAsXML must not be null, since isEmpty is called on it; an empty string skips
	 * parsing and leaves the defaults.
	 */
	public WorkflowState(String serverUrl, String serverStateAsXML)
	{
		this.serverUrl = serverUrl;
		if (!serverStateAsXML.isEmpty())
		{
			this.parseState(serverStateAsXML);
		}
	}

	/**
	 * Searches only direct children and returns the first element with that exact name, skipping
	 * text and other non-element nodes.
	 */
	private Element findChildElement(Element context, String name) {
		if (context == null || name == null)
			return null;
		Node child = context.getFirstChild();
		while (child != null) {
			if (child.getNodeType() == Node.ELEMENT_NODE
					&& name.equals(child.getNodeName())) {
				return (Element) child;
			}
			child = child.getNextSibling();
		}
		return null;
	}

	private Stack<PageState> getPageStateStack()
	{
		return pageStateStack;
	}
	HashMap<String, String> getMediaPlayerAttributes()
	{
		return this.mediaPlayerAttributes;
	}
	String getServerUrl()
	{
		// Still returns null after logging.
		if (this.serverUrl == null)
			MobileTogetherActivityBase.LogE("MobileTogetherWorkflow", "This WorkFlow object was not instantiated with a server");
		return this.serverUrl;
	}
	PageState getTopPageState()
	{
		return this.topPageState;
	}

	boolean isPageStateStackEmpty() {
		return getPageStateStack().isEmpty();
	}

	boolean isNfcReceive() {
		return nfcReceive;
	}

	boolean isNfcStart() {
		return nfcStart;
	}

	PageState popPageState()
	{
		// Returns null on an empty stack instead of throwing EmptyStackException.
		return getPageStateStack().isEmpty() ? null : getPageStateStack().pop();
	}

	void setTopPageState(PageState topPageState) {
		this.topPageState = topPageState;
	}

	String serialize()
	{
		//Set up new document to be serialized by Transformer
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		//set up root node:
		try
		{
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

			Document doc = dBuilder.newDocument();

			//set up TopPageState node
			Element rootNode = doc.createElement("Root");
			doc.appendChild(rootNode);

			// The top page state stores only ActiveTab, ScrollY and optional SelText; SelStart and
			// SelEnd are not written, and parseState restores them as 0.
			Element topPageState = doc.createElement("TopPageState");
			rootNode.appendChild(topPageState);
			topPageState.setAttribute("ActiveTab", String.valueOf(this.topPageState.getActiveTab()));
			topPageState.setAttribute("ScrollY", String.valueOf(this.topPageState.getScrollY()));
			if (this.topPageState.getSelText() != null)
			{
				topPageState.setAttribute("SelText", this.topPageState.getSelText());
			}

			//set up PageStateStack
			Element pageStateStack = doc.createElement("PageStateStack");
			rootNode.appendChild(pageStateStack);

			// Stack iteration runs from bottom to top, and parseState pushes in document order, so
			// the stack order survives a round trip.
			for(PageState pageState : this.pageStateStack)
			{
				Element pageStateNode =  doc.createElement("PageState");
				pageStateStack.appendChild(pageStateNode);
				pageStateNode.setAttribute("ActiveTab", String.valueOf(pageState.getActiveTab()));
				pageStateNode.setAttribute("ScrollY", String.valueOf(pageState.getScrollY()));
				pageStateNode.setAttribute("SelStart", String.valueOf(pageState.getSelStart()));
				pageStateNode.setAttribute("SelEnd", String.valueOf(pageState.getSelEnd()));
				if (pageState.getSelText() != null)
				{
					pageStateNode.setAttribute("SelText", pageState.getSelText());
				}
			}

			//set up ClientLocation
			Element clientLocation = doc.createElement("ClientLocation");
			rootNode.appendChild(clientLocation);
			clientLocation.setAttribute("Provider", String.valueOf(this.providerId));
			
			//set up NFC
			Element nfcNode = doc.createElement("NFC");
			rootNode.appendChild(nfcNode);
			nfcNode.setAttribute("Start", String.valueOf(this.nfcStart));
			nfcNode.setAttribute("Receive", String.valueOf(this.nfcReceive));

			//set up MediaPlayer
			if (this.mediaPlayerAttributes != null)
			{
				Element mediaPlayerNode = doc.createElement("MediaPlayer");
				rootNode.appendChild(mediaPlayerNode);
				Iterator<String> iter = this.mediaPlayerAttributes.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					// Each map entry becomes one attribute on MediaPlayer.
					mediaPlayerNode.setAttribute(key, this.mediaPlayerAttributes.get(key));
				}
			}

			//Serialize

			//store doc in a StringWriter:
			StringWriter sw = new StringWriter();
			StreamResult sr = new StreamResult(sw);

			//set up the transformer which is responsible for serializing doc to String: 
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();

			//write doc to StringWriter by transformation
			transformer.transform(new DOMSource(doc), sr);

			return sw.toString();
		}
		catch(ParserConfigurationException pce)
		{
			MobileTogetherActivityBase.LogE("MobileTogetherWorkflow.ToString", "Error creating XML");
		}
		catch(TransformerConfigurationException tce)
		{
			MobileTogetherActivityBase.LogE("MobileTogetherWorkflow.ToString", "Error creating XML");
		}
		catch(TransformerException te)
		{
			MobileTogetherActivityBase.LogE("MobileTogetherWorkflow.ToString", "Error creating XML");
		}
		// Any XML setup or transform error yields an empty string, which the constructor treats as
		// no state.
		return "";
	}

	void parseState(String stateAsXML)
	{
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			ByteArrayInputStream bais = new ByteArrayInputStream(stateAsXML.getBytes(Charset.forName("UTF-8")));
			try
			{
				Element documentNode = dBuilder.parse(bais).getDocumentElement();
				
				//get topPageState
				Element topPageState = (Element)documentNode.getFirstChild();

				// getAttribute returns an empty string for a missing attribute, and
				// Integer.parseInt then throws NumberFormatException, which none of the catches
				// below handle.
				String activeTab = topPageState.getAttribute("ActiveTab");
				String scrollY = topPageState.getAttribute("ScrollY");

				String selText = null;
				
				if (topPageState.hasAttribute("SelText"))
					selText = topPageState.getAttribute("SelText");
				this.topPageState = new PageState(Integer.parseInt(scrollY), Integer.parseInt(activeTab), selText, 0, 0);
				
				//get pageStateStack
				Element pageStateStackNode = findChildElement(documentNode, "PageStateStack");
				NodeList pageStateNodes = pageStateStackNode.getChildNodes();
				int pageStateNumber = pageStateNodes.getLength();
	
				// Cleared first so a reparse replaces the stack rather than appending to it.
				this.pageStateStack.clear();
				for(int i = 0;i < pageStateNumber; i++)
				{
					// Every child is cast to Element, so PageStateStack must contain only
					// PageState elements with no text nodes between them.
					Element pageStateElement = (Element)(pageStateNodes.item(i));

					activeTab = pageStateElement.getAttribute("ActiveTab");
					scrollY = pageStateElement.getAttribute("ScrollY");
					String selStart = pageStateElement.getAttribute("SelStart");
					String selEnd = pageStateElement.getAttribute("SelEnd");
					selText = null;
					if (pageStateElement.hasAttribute("SelText"))
					{
						selText = pageStateElement.getAttribute("SelText");
					}
					PageState pageState = new PageState(Integer.parseInt(scrollY), Integer.parseInt(activeTab), selText, Integer.parseInt(selStart), Integer.parseInt(selEnd));
					this.pageStateStack.push(pageState);
				}

				//get providerKey
				Element clientLocation = findChildElement(documentNode, "ClientLocation");
				if (clientLocation != null)
				{
					this.providerId = Long.parseLong(clientLocation.getAttribute("Provider"));
				}
				
				//get NFC flags
				Element nfcNode = findChildElement(documentNode, "NFC");
				if (nfcNode != null)
				{
					// Boolean.parseBoolean gives true only for "true", ignoring case; any other
					// value, or a missing attribute, gives false.
					this.nfcStart = Boolean.parseBoolean(nfcNode.getAttribute("Start"));
					this.nfcReceive = Boolean.parseBoolean(nfcNode.getAttribute("Receive"));
				}
				
				//Get MediaPlayer
				Node mediaPlayerNode = findChildElement(documentNode, "MediaPlayer");
				if (mediaPlayerNode != null)
				{
					// A new map is created only when MediaPlayer is present; otherwise any earlier
					// map is kept.
					this.mediaPlayerAttributes = new HashMap<String, String>();
					NamedNodeMap mediaPlayerAttributes = mediaPlayerNode.getAttributes();
					for (int i = 0; i < mediaPlayerAttributes.getLength(); i++)
					{
						org.w3c.dom.Attr attr = (org.w3c.dom.Attr)mediaPlayerAttributes.item(i);
						this.mediaPlayerAttributes.put(attr.getName(), attr.getValue());
					}
				}
			}
			catch(SAXException se)
			{
				// A parse error is printed and leaves the fields that were already assigned in
				// place.
				se.printStackTrace();
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
			}
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		}
	}

	PageState getPageState(int position)
	{
		// Position 0 is the bottom of the stack, the first state pushed; out-of-range positions
		// return null.
		return position < 0 || position >= getPageStateStack().size() ? null : getPageStateStack().elementAt(position);
	}


	void pushPageState(PageState oPageState)
	{
		getPageStateStack().push(oPageState);
	}
	
	void setProviderId(long providerKey) {
		this.providerId = providerKey;
	}
	
	long getId() {
		return this.providerId;
	}

	void setNfcFlags(boolean nfcStart, boolean nfcReceive) {
		this.nfcStart = nfcStart;
		this.nfcReceive = nfcReceive;
	}
	
	void setMediaPlayerAttributes(HashMap<String, String> mediaPlayerAttributes) {
		this.mediaPlayerAttributes = mediaPlayerAttributes;
	}
}
