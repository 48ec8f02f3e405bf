/*
 * Holds a fixed list of third-party credits, built once when the singleton is first requested.
 * getInstance creates the instance and fills it through loadItems. Callers such as the credits
 * adapter then read entries by position from the list that getItems returns.
 */
package com.eldanor.lockscreenobserver.credits;

import java.util.ArrayList;
import java.util.List;

public class CreditsRepository {

    private static volatile CreditsRepository instance;
    /**
     * getItems returns this list itself rather than a copy, so a change made by any caller is seen
     * by every user of the singleton.
     */
    List<CreditItem> items = new ArrayList<>();

    public static CreditsRepository getInstance() {
        if (instance == null) {
            synchronized (CreditsRepository.class) {
                instance = new CreditsRepository();
                instance.loadItems();
            }
        }
        return instance;
    }



    private void loadItems() {
        items.add(new CreditItem("Android support libs",
                "https://developer.android.com/tools/support-library",
                License.APACHE_2_0));

        items.add(new CreditItem("MPAndroidChart",
                "https://github.com/PhilJay/MPAndroidChart",
                License.APACHE_2_0));
    }

    public List<CreditItem> getItems() {
        return items;
    }

    public enum License {
        UNKNOWN,
        APACHE_2_0,
        FREE_BSD;
    }

    public class CreditItem {

        private String title, url, summary;
        private License license;
        /**
         * -1 stands for no image, and the adapter hides the image view for it; no constructor sets
         * this field, so every entry built in loadItems keeps -1.
         */
        private int imageResId = -1;

        public CreditItem(String title, String url, License license) {
            this.title = title;
            this.url = url;
            this.license = license;
        }


        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public String getSummary() {
            return summary;
        }

        public int getImageResId() {
            return imageResId;
        }
    }
}
