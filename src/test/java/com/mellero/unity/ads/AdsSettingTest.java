/*
 * Checks AdsSetting.parse and AdsSetting.AdSponsor directly, without a server. Validity depends on
 * the static AdsManager.playedCount, so each test sets that count first. Parsing turns sponsor
 * weights into shares over the sponsors that are on. A sponsor is needed for a kind of ad while
 * its share of shows is not above its weight.
 */
package com.mellero.unity.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

/** The rules that the ad jobs rest on: which configs are valid, and the shares. */
@RunWith(RobolectricTestRunner.class)
public class AdsSettingTest {

    /**
     * The sponsors are kept in a private map named dict, keyed by sponsor name, so they are
     * reached by reflection.
     */
    private static AdsSetting.AdSponsor sponsor(AdsSetting setting, String name) throws Exception {
        Field dict = AdsSetting.class.getDeclaredField("dict");
        dict.setAccessible(true);
        return ((Map<String, AdsSetting.AdSponsor>) dict.get(setting)).get(name);
    }

    @Test
    public void aConfigIsValidOnlyWhenOnWithAdsAndPastItsLimits() {
        // A config is valid only when playedCount is above "limits": 2 against 1 is valid, 2
        // against 2 is not.
        AdsManager.playedCount = 2;
        assertTrue(AdsSetting.parse("{\"status\":\"on\",\"limits\":1,\"ads\":{}}").valid);
        assertFalse(AdsSetting.parse("{\"status\":\"on\",\"limits\":2,\"ads\":{}}").valid);
        assertFalse(AdsSetting.parse("{\"status\":\"off\",\"ads\":{}}").valid);
        assertFalse(AdsSetting.parse("{\"ads\":{}}").valid);
        assertFalse(AdsSetting.parse("{\"status\":\"on\"}").valid);
        // Truncated JSON yields an invalid setting rather than an exception.
        assertFalse(AdsSetting.parse("{\"status\":\"on\",\"ads\":").valid);
    }

    @Test
    public void weightsBecomeSharesOverTheSponsorsThatAreOn() throws Exception {
        AdsManager.playedCount = 1;
        // gdt has no status yet counts as on, while other is off and is left out of the total.
        // Weights 1 and 3 give gdt 1 / 4 = 0.25 and csj 0.75; video weights 3 and 1 give 0.75 and
        // 0.25; kinds without their own weight take the general one.
        AdsSetting setting = AdsSetting.parse("{\"status\":\"on\",\"ads\":{"
                + "\"gdt\":{\"weight\":1,\"videoWeight\":3},"
                + "\"csj\":{\"status\":\"on\",\"weight\":3,\"videoWeight\":1},"
                + "\"other\":{\"status\":\"off\",\"weight\":4}}}");
        AdsSetting.AdSponsor gdt = sponsor(setting, "gdt");
        AdsSetting.AdSponsor csj = sponsor(setting, "csj");
        AdsSetting.AdSponsor other = sponsor(setting, "other");
        assertTrue(setting.valid && gdt.valid && csj.valid);
        assertFalse(other.valid);
        assertEquals(0, other.weight, 0);
        assertEquals(0.25, gdt.weight, 1e-9);
        assertEquals(0.25, gdt.interstitialWeight, 1e-9);
        assertEquals(0.25, gdt.bannerWeight, 1e-9);
        assertEquals(0.25, gdt.splashWeight, 1e-9);
        assertEquals(0.75, gdt.videoWeight, 1e-9);
        assertEquals(0.75, csj.interstitialWeight, 1e-9);
        assertEquals(0.25, csj.videoWeight, 1e-9);
    }

    @Test
    public void aSponsorIsNeededBelowItsShareAndAtAPositiveShare() {
        AdsSetting.AdSponsor sponsor = new AdsSetting.AdSponsor();
        sponsor.interstitialWeight = 0.5;
        sponsor.interstitialCount = 1;
        // With a count of 1, a share of 1 / 4 = 0.25 or 1 / 2 = 0.5 is still needed at weight 0.5,
        // while 1 / 1 = 1.0 is not.
        sponsor.updateInterstitialCount(4);
        assertTrue(sponsor.needInterstitialToShow());
        sponsor.updateInterstitialCount(2);
        assertTrue(sponsor.needInterstitialToShow());
        sponsor.updateInterstitialCount(1);
        assertFalse(sponsor.needInterstitialToShow());

        sponsor.splashWeight = sponsor.videoWeight = sponsor.bannerWeight = 0.5;
        sponsor.splashCount = sponsor.videoCount = sponsor.bannerCount = 1;
        sponsor.updateSplashCount(2);
        sponsor.updateVideoCount(2);
        sponsor.updateBannerCount(2);
        assertTrue(sponsor.needSplashToShow() && sponsor.needVideoToShow() && sponsor.needBannerToShow());
        sponsor.updateSplashCount(1);
        sponsor.updateVideoCount(1);
        sponsor.updateBannerCount(1);
        assertFalse(sponsor.needSplashToShow() || sponsor.needVideoToShow() || sponsor.needBannerToShow());
    }

    @Test
    public void aZeroWeightIsNeverNeededAndNoShowsYetIsAZeroShare() {
        AdsSetting.AdSponsor sponsor = new AdsSetting.AdSponsor();
        // With a total of 0 the share counts as 0; a weight of 0 is still not needed, but a weight
        // of 0.5 is.
        sponsor.updateVideoCount(0);
        assertFalse(sponsor.needVideoToShow());
        sponsor.videoWeight = 0.5;
        assertTrue(sponsor.needVideoToShow());
    }
}
