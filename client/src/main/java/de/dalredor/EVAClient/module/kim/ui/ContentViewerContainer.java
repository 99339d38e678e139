package de.dalredor.EVAClient.module.kim.ui;

/**
 * Holds a header panel and a content string as public fields, assigned only in the constructor.
 */
public class ContentViewerContainer {

	public HeaderPanel h;
	public String c;

	public ContentViewerContainer(HeaderPanel header, String content) {
		h = header;
		c = content;
	}

}
