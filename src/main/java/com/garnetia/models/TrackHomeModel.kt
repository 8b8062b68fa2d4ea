/*
 * Same five-field shape as ReportGovtServicesMoDel; generated data-class equality compares all
 * five values.
 */
package com.garnetia.models

data class TrackHomeModel(val image:Int,val text:String, val description:String, val url:String, val trackingName:String)
