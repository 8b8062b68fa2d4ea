/*
 * Gives a mutable list of BillingPlanRCModelItem entries its own type, usable wherever an
 * ArrayList is.
 */
package com.garnetia.models

class BillingPlanRCModel : ArrayList<BillingPlanRCModelItem>()
