/*
 * Orders product content IDs by title, looking up each ID's list item through
 * MGPurchaseContentsManager on every comparison. IDs that resolve to no item sort after those that
 * do, and items with a null title sort after titled ones. When both items have a second title,
 * those are compared; otherwise each side uses its second title if present, else its plain title.
 * getProductListIndexString returns null for every item.
 */
package com.selletor.ebook.reader.productlist;

import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;

import java.util.Comparator;

public class ProductListConfig {

    private static final Comparator<String> mProductListTitleKanaComparator = new Comparator<String>() {
        @Override
        public int compare(String tid1, String tid2) {
            MGOnlineContentsListItem item1 = MGPurchaseContentsManager.getContentsListItemByContentID(tid1);
            MGOnlineContentsListItem item2 = MGPurchaseContentsManager.getContentsListItemByContentID(tid2);
            // Two unknown IDs compare equal, and a single unknown one sorts last; for example,
            // compare(unknown, known) is 1 and compare(known, unknown) is -1.
            if (item1 == null && item2 == null)
                return 0;
            if (item1 == null)
                return 1;
            if (item2 == null)
                return -1;

            String title2_1 = item1.getTitle2();
            String title2_2 = item2.getTitle2();
            if (title2_1 != null && title2_2 != null) {
                return title2_1.compareTo(title2_2);
            } else {
                // At most one item has a second title here, so a mixed pair compares one item's
                // second title with the other item's plain title.
                String title1 = title2_1 != null ? title2_1 : item1.getTitle();
                String title2 = title2_2 != null ? title2_2 : item2.getTitle();
                if (title1 == null && title2 == null) {
                    return 0;
                }
                if (title1 == null) {
                    return 1;
                }
                if (title2 == null) {
                    return -1;
                }
                return title1.compareTo(title2);
            }
        }
    };

    static final Comparator<String> getProductListComparator() {
        return mProductListTitleKanaComparator;
    }

    static final String getProductListIndexString(MGOnlineContentsListItem item) {
        return null;
    }

}
