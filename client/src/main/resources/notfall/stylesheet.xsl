<?xml version="1.0" encoding="UTF-8"?>
<!-- Plain stylesheet for NFD, DPE and eMP records: each element as a heading or a "name: value" line. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/">
    <html><head><meta charset="UTF-8"/><title><xsl:value-of select="local-name(*)"/></title></head>
      <body><xsl:apply-templates select="*"/></body></html>
  </xsl:template>
  <xsl:template match="*[*]">
    <div style="margin-left:1em"><b><xsl:value-of select="local-name()"/></b>
      <xsl:for-each select="@*"><div style="margin-left:1em"><xsl:value-of select="local-name()"/>: <xsl:value-of select="."/></div></xsl:for-each>
      <xsl:apply-templates select="*"/></div>
  </xsl:template>
  <xsl:template match="*">
    <div style="margin-left:1em"><xsl:value-of select="local-name()"/>: <xsl:value-of select="."/>
      <xsl:for-each select="@*"> (<xsl:value-of select="local-name()"/>: <xsl:value-of select="."/>)</xsl:for-each></div>
  </xsl:template>
</xsl:stylesheet>
