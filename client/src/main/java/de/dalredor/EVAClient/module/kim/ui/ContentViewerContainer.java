/*
 * Holds a HeaderPanel and a content string together as public fields.
 */
package de.dalredor.EVAClient.module.kim.ui;

public class ContentViewerContainer {

	public HeaderPanel header;
	public String content;

	public ContentViewerContainer(HeaderPanel header, String content) {
		this.header = header;
		this.content = content;
	}

}
