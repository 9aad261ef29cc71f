package com.mivorio.dev603083.app839623;

/**
 * Stand-in for the ad service's configuration (the ad service is not rebuilt): the same
 * AdPosition under the name some screens use.
 */
public class AdConfig extends AdFormats {
}
