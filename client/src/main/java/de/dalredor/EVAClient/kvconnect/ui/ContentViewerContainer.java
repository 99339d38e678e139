package de.dalredor.EVAClient.kvconnect.ui;

/**
 * Holds a header panel and its content string, either of which may be null.
 */
public class ContentViewerContainer
{
  public HeaderPanel h;
  public String c;

  public ContentViewerContainer(HeaderPanel header, String content)
  {
    this.h = header;
    this.c = content;
  }
}
