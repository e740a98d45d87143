/*
 * Builds a short Chinese summary line for an order from its transactions. It lists up to three
 * distinct product names in first-seen order and adds "..." when more remain.
 */
package com.melvaren.lib.modservice.cursor;

import com.melvaren.lib.modcore.model.Manifest;

import java.util.ArrayList;
import java.util.List;

public class OrderProductSummary {


    public static String buildProductSummary(List<Manifest.ManifestTransaction> productList) {
        String summary = "";

        if (productList == null) {
            return summary;
        }

        // Duplicates are dropped while keeping first-seen order. For example, names A, B, A, C, D
        // become A, B, C, D and produce "此单商品包括A,B,C...". An empty list yields only the prefix.
        List<String> productNames = new ArrayList<>();
        for (Manifest.ManifestTransaction mt : productList) {
            String productName = mt.getProductName();
            if (!productNames.contains(productName)) {
                productNames.add(productName);
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("此单商品包括");
        if (productNames.size() > 0) {
            sb.append(productNames.get(0));
        }
        if (productNames.size() > 1) {
            sb.append(",");
            sb.append(productNames.get(1));
        }
        if (productNames.size() > 2) {
            sb.append(",");
            sb.append(productNames.get(2));
        }

        // The ellipsis is added only when a fourth distinct name exists.
        if (productNames.size() > 3) {
            sb.append("...");
        }
        summary = sb.toString();
        return summary;

    }


}
