/*
 * Holds a header panel and a content string together in two public, mutable fields.
 */
package de.dalredor.EVAClient.kvconnect.ui;

public class ContentViewerContainer
{
  public HeaderPanel header;
  public String content;

  public ContentViewerContainer(HeaderPanel header, String content)
  {
    this.header = header;
    this.content = content;
  }
}
