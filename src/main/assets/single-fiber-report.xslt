<?xml version="1.0" encoding="UTF-8"?>
<!--
  Single-fiber inspection report: turns the XML that ReportXmlGenerator writes into plain HTML.
  The archive reads the report's metadata from the line that starts with the JSONData script tag,
  so that tag and the whole JSON stay on one line, and no style tag line comes before it.
  GPS, Comments and AnalysisDetails carry markup and are written unescaped.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8" indent="no"/>

<xsl:template match="/InspectionReport">
<xsl:text disable-output-escaping="yes">&lt;!DOCTYPE html&gt;&#10;</xsl:text>
<html>
<head>
<title><xsl:value-of select="Labels/LBL_TITLE"/> - <xsl:value-of select="FileName"/></title>
<xsl:text>&#10;</xsl:text>
<script id="JSONData" type="application/json"><xsl:value-of select="JSONData" disable-output-escaping="yes"/></script>
<xsl:text>&#10;</xsl:text>
<xsl:call-template name="Style"/>
</head>
<xsl:text>&#10;</xsl:text>
<body style="font-family:{Font}, sans-serif;">
<xsl:call-template name="Header"/>
<xsl:text>&#10;</xsl:text>
<h2><xsl:value-of select="Labels/LBL_INSPECTION_SUMMARY"/></h2>
<table class="ReportTable">
<tr><td class="HeaderField"><xsl:value-of select="Labels/LBL_RESULT"/></td>
<td class="ReportFieldPF" style="color: {LargePassFailColor};"><xsl:value-of select="PassFail"/></td></tr>
<tr><td class="HeaderField"><xsl:value-of select="Labels/LBL_PROFILE_NAME"/></td>
<td class="ReportCellLight"><xsl:value-of select="ProfileName"/></td></tr>
</table>
<xsl:text>&#10;</xsl:text>
<xsl:call-template name="ZoneTable"/>
<xsl:text>&#10;</xsl:text>
<xsl:call-template name="AnalysisDetails"/>
<xsl:text>&#10;</xsl:text>
<h2><xsl:value-of select="Labels/LBL_FIBER_INSPECTION"/></h2>
<table class="ReportTable">
<tr>
<xsl:if test="LowMagImageWithOverlayBase64">
<td class="ImageCell">
<div class="ImageTitle"><xsl:value-of select="Labels/LBL_LOW_MAG"/></div>
<xsl:call-template name="Image">
<xsl:with-param name="id" select="'LowMag'"/>
<xsl:with-param name="overlay" select="LowMagImageWithOverlayBase64"/>
<xsl:with-param name="raw" select="LowMagImageBase64"/>
<xsl:with-param name="label" select="Labels/LBL_SHOW_OVERLAYS1"/>
</xsl:call-template>
</td>
</xsl:if>
<xsl:if test="HighMagImageWithOverlayBase64">
<td class="ImageCell">
<div class="ImageTitle"><xsl:value-of select="Labels/LBL_HIGH_MAG"/></div>
<xsl:call-template name="Image">
<xsl:with-param name="id" select="'HighMag'"/>
<xsl:with-param name="overlay" select="HighMagImageWithOverlayBase64"/>
<xsl:with-param name="raw" select="HighMagImageBase64"/>
<xsl:with-param name="label" select="Labels/LBL_SHOW_OVERLAYS2"/>
</xsl:call-template>
</td>
</xsl:if>
</tr>
</table>
<xsl:text>&#10;</xsl:text>
<!-- The overlays as the generator serialized them, kept so the report carries them. -->
<xsl:if test="LowMagOverlayBase64">
<script id="LowMagOverlay" type="application/octet-stream"><xsl:value-of select="LowMagOverlayBase64"/></script>
<xsl:text>&#10;</xsl:text>
</xsl:if>
<xsl:if test="HighMagOverlayBase64">
<script id="HighMagOverlay" type="application/octet-stream"><xsl:value-of select="HighMagOverlayBase64"/></script>
<xsl:text>&#10;</xsl:text>
</xsl:if>
<xsl:call-template name="PowerReadings"/>
<xsl:text>&#10;</xsl:text>
<xsl:call-template name="Footer"/>
<xsl:text>&#10;</xsl:text>
</body>
</html>
</xsl:template>

<!-- Styles: written after the JSONData line on purpose (see the top of this file). -->
<xsl:template name="Style">
<style>
body { margin: 12px; font-size: 10pt; }
h1 { font-size: 16pt; margin: 4px 0; }
h2 { font-size: 12pt; margin: 12px 0 4px 0; border-bottom: 1px solid #888; }
.ReportTable { border-collapse: collapse; margin-bottom: 6px; }
.ReportTable td, .ReportTable th { padding: 2px 8px; text-align: left; vertical-align: top; }
.GridTable td, .GridTable th { border: 1px solid #aaa; }
.HeaderField { font-weight: bold; }
.ReportFieldPF { font-size: 16pt; font-weight: bold; }
.ImageCell { text-align: center; }
.Footer { margin-top: 16px; font-size: 8pt; color: #666; }
</style>
<xsl:text>&#10;</xsl:text>
</xsl:template>

<!-- Title and the company and fiber fields. -->
<xsl:template name="Header">
<h1><xsl:value-of select="Labels/LBL_TITLE"/></h1>
<div style="{HideHeading}"><xsl:value-of select="Labels/LBL_PAGE_NO"/><xsl:text> </xsl:text><xsl:value-of select="PageNumber"/></div>
<table class="ReportTable">
<tr><td class="HeaderField"><xsl:value-of select="Labels/LBL_INSPECTION_DATE"/></td><td class="HeaderField"><xsl:value-of select="Date"/></td></tr>
<tr><td class="HeaderField"><xsl:value-of select="Labels/LBL_COMPANY_NAME"/></td><td class="HeaderField"><xsl:value-of select="CompanyName"/></td></tr>
<tr><td class="HeaderField"><xsl:value-of select="Labels/LBL_COMPANY_LOCATION"/></td><td class="HeaderField"><xsl:value-of select="CompanyLocation"/></td></tr>
<tr><td class="HeaderField"><xsl:value-of select="Labels/LBL_OPERATOR"/></td><td class="HeaderField"><xsl:value-of select="CompanyOperator"/></td></tr>
<tr><td class="HeaderField"><xsl:value-of select="Labels/LBL_OPERATOR_ID"/></td><td class="HeaderField"><xsl:value-of select="CompanyOperatorId"/></td></tr>
</table>
<xsl:text>&#10;</xsl:text>
<h2><xsl:value-of select="Labels/LBL_FIBER_INFORMATION"/></h2>
<table class="ReportTable">
<tr><td class="HeaderField"><xsl:value-of select="Labels/LBL_FILE_NAME"/></td><td class="ReportField"><xsl:value-of select="FileName"/></td></tr>
<tr><td class="HeaderField"><xsl:value-of select="Labels/LBL_FIBER_TYPE"/></td><td class="ReportField"><xsl:value-of select="FiberType"/></td></tr>
<tr><td class="HeaderField"><xsl:value-of select="Labels/LBL_JOB_NO"/></td><td class="ReportField"><xsl:value-of select="JobNo"/></td></tr>
<tr><td class="HeaderField"><xsl:value-of select="Labels/LBL_CABLE_NO"/></td><td class="ReportField"><xsl:value-of select="CableId"/></td></tr>
<tr><td class="HeaderField"><xsl:value-of select="Labels/LBL_CONNECTOR_NO"/></td><td class="ReportField"><xsl:value-of select="ConnectorNo"/></td></tr>
<xsl:if test="FiberId">
<tr><td class="HeaderField"><xsl:value-of select="Labels/LBL_FIBER_ID"/></td><td class="ReportField"><xsl:value-of select="FiberId"/></td></tr>
</xsl:if>
<xsl:if test="TraySlot">
<tr><td class="HeaderField"><xsl:value-of select="Labels/LBL_TRAY_SLOT"/></td><td class="ReportField"><xsl:value-of select="TraySlot"/></td></tr>
</xsl:if>
<tr><td class="HeaderField"><xsl:value-of select="Labels/LBL_GPS"/></td><td class="ReportField"><xsl:value-of select="GPS" disable-output-escaping="yes"/></td></tr>
<tr><td class="HeaderField"><xsl:value-of select="Labels/LBL_COMMENTS"/></td><td class="ReportField"><xsl:value-of select="Comments" disable-output-escaping="yes"/></td></tr>
</table>
</xsl:template>

<!-- Zone by zone results; contamination and pit/chip columns show for advanced profiles. -->
<xsl:template name="ZoneTable">
<table class="ReportTable GridTable">
<tr>
<th><xsl:value-of select="/InspectionReport/Labels/LBL_ZONE"/></th>
<th>&#181;m</th>
<th><xsl:value-of select="/InspectionReport/Labels/LBL_DEFECTS"/></th>
<th style="{HideCell}"><xsl:value-of select="/InspectionReport/Labels/LBL_CONTAMINATION"/></th>
<th style="{HideCell}"><xsl:value-of select="/InspectionReport/Labels/LBL_PIT_CHIPS"/></th>
<th><xsl:value-of select="/InspectionReport/Labels/LBL_SCRATCHES"/></th>
</tr>
<xsl:for-each select="Zones/Zone">
<tr>
<td class="ReportCellLight"><xsl:value-of select="ZoneName"/></td>
<td class="ReportCellLight"><xsl:value-of select="ZoneInner"/> - <xsl:value-of select="ZoneOuter"/></td>
<td style="color: {DefectsPassFailColor};"><xsl:value-of select="DefectsResult"/></td>
<td style="color: {ContaminationPassFailColor}; {HideCell}"><xsl:value-of select="ContaminationResult"/></td>
<td style="color: {PitChipPassFailColor}; {HideCell}"><xsl:value-of select="PitChipResult"/></td>
<td style="color: {ScratchPassFailColor};"><xsl:value-of select="ScratchResult"/></td>
</tr>
</xsl:for-each>
</table>
</xsl:template>

<xsl:template name="AnalysisDetails">
<xsl:if test="string(AnalysisDetails)">
<div class="AnalysisDetails"><span class="HeaderField"><xsl:value-of select="/InspectionReport/Labels/LBL_ANALYSIS_DETAILS"/>: </span>
<xsl:value-of select="AnalysisDetails" disable-output-escaping="yes"/></div>
</xsl:if>
</xsl:template>

<!-- One image with its overlay; in HTML a check box switches to the image without overlay. -->
<xsl:template name="Image">
<xsl:param name="id"/>
<xsl:param name="overlay"/>
<xsl:param name="raw"/>
<xsl:param name="label"/>
<img id="{$id}WithOverlay" src="data:image/png;base64,{$overlay}" alt="{$id}"/>
<xsl:if test="$raw">
<img id="{$id}Image" src="data:image/png;base64,{$raw}" alt="{$id}" style="display:none;"/>
<div style="{/InspectionReport/HideForPDF}"><label><input type="checkbox" checked="checked"
 onclick="document.getElementById('{$id}WithOverlay').style.display=this.checked?'':'none';document.getElementById('{$id}Image').style.display=this.checked?'none':'';"/>
<xsl:value-of select="$label"/></label></div>
</xsl:if>
</xsl:template>

<!-- Power meter readings linked to the inspection; hidden when there are none. -->
<xsl:template name="PowerReadings">
<div style="{HideOPMTable}">
<h2><xsl:value-of select="/InspectionReport/Labels/LBL_POWER_MEASUREMENT"/></h2>
<table class="ReportTable GridTable">
<tr>
<th><xsl:value-of select="/InspectionReport/Labels/LBL_LEVEL"/></th>
<th><xsl:value-of select="/InspectionReport/Labels/LBL_UNIT"/></th>
<th><xsl:value-of select="/InspectionReport/Labels/LBL_WAVELENGTH"/></th>
<th><xsl:value-of select="/InspectionReport/Labels/LBL_FREQUENCY"/></th>
<th><xsl:value-of select="/InspectionReport/Labels/LBL_LIMIT"/></th>
<th><xsl:value-of select="/InspectionReport/Labels/LBL_RESULT"/></th>
<th><xsl:value-of select="/InspectionReport/Labels/LBL_NOTES"/></th>
</tr>
<xsl:for-each select="PowerReadings/PowerReading">
<tr>
<td><xsl:value-of select="Level"/></td>
<td><xsl:value-of select="Units"/></td>
<td><xsl:value-of select="Wave"/></td>
<td><xsl:value-of select="Freq"/></td>
<td><xsl:value-of select="Limit"/></td>
<td style="color: {PassFailColor};"><xsl:value-of select="Result"/></td>
<td><xsl:value-of select="Notes"/></td>
</tr>
</xsl:for-each>
</table>
<xsl:if test="PowerReadings/Result">
<div><span class="HeaderField"><xsl:value-of select="/InspectionReport/Labels/LBL_RESULT"/>: </span><xsl:value-of select="PowerReadings/Result"/></div>
</xsl:if>
</div>
</xsl:template>

<xsl:template name="Footer">
<div class="Footer"><xsl:value-of select="/InspectionReport/Labels/LBL_COPYRIGHT"/></div>
</xsl:template>

</xsl:stylesheet>
