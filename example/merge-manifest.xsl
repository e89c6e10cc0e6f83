<?xml version="1.0" encoding="utf-8"?>
<!-- Merges a library's manifest into an app's manifest the way Android's manifest merger does for
     what these two hold: the app's own elements and attributes win, the library's permissions and
     application components are added, and ${applicationId} becomes the app's package. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:android="http://schemas.android.com/apk/res/android">
    <xsl:param name="library"/>
    <xsl:variable name="lib" select="document($library)/manifest"/>
    <xsl:variable name="package" select="/manifest/@package"/>

    <xsl:template match="@*|node()">
        <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
    </xsl:template>

    <xsl:template match="/manifest/application">
        <xsl:apply-templates select="$lib/uses-permission"/>
        <xsl:copy>
            <xsl:apply-templates select="$lib/application/@*"/>
            <xsl:apply-templates select="@*|node()"/>
            <xsl:apply-templates select="$lib/application/*"/>
        </xsl:copy>
    </xsl:template>

    <xsl:template match="@*[contains(., '${applicationId}')]">
        <xsl:attribute name="{name()}" namespace="{namespace-uri()}">
            <xsl:value-of select="concat(substring-before(., '${applicationId}'), $package, substring-after(., '${applicationId}'))"/>
        </xsl:attribute>
    </xsl:template>
</xsl:stylesheet>
