/*
 * Immutable holder pairing an Int image with text, description, URL and tracking name.
 */
package com.garnetia.models

data class ReportGovtServicesMoDel(val image:Int,val text:String,val description:String,val url:String,val trackingName:String)
