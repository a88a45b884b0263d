<?xml version="1.0" encoding="UTF-8"?>
<!-- Merges the parts' library manifests into an app manifest (the input), as the Android build does
     for the pieces they use: permissions, queries, application components, and one
     androidx.startup provider holding every initializer. ${applicationId} becomes the app package.
     A lib param left unset is '' and document('') is this stylesheet, so it adds nothing. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:android="http://schemas.android.com/apk/res/android"
    xmlns:tools="http://schemas.android.com/tools" exclude-result-prefixes="tools">
  <xsl:param name="lib1"/>
  <xsl:param name="lib2"/>
  <xsl:param name="lib3"/>
  <xsl:variable name="libs" select="document($lib1)/manifest | document($lib2)/manifest | document($lib3)/manifest"/>
  <xsl:variable name="pkg" select="/manifest/@package"/>
  <xsl:variable name="startup" select="'androidx.startup.InitializationProvider'"/>

  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>

  <xsl:template match="@tools:*"/>

  <xsl:template match="/manifest">
    <xsl:copy>
      <xsl:apply-templates select="@*"/>
      <xsl:apply-templates select="uses-permission | $libs/uses-permission"/>
      <xsl:apply-templates select="queries | $libs/queries"/>
      <xsl:apply-templates select="node()[not(self::uses-permission or self::queries)]"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="/manifest/application">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
      <xsl:apply-templates select="$libs/application/*[not(@android:name = $startup)]"/>
      <provider android:name="{$startup}" android:authorities="{$pkg}.androidx-startup" android:exported="false">
        <xsl:apply-templates select="$libs/application/provider[@android:name = $startup]/meta-data"/>
      </provider>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
