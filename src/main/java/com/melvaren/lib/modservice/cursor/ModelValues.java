/*
 * Converts model objects to and from Android ContentValues, mostly by storing a model as one
 * fastjson string under a fixed key and parsing it back under the same key. A few methods use flat
 * columns instead: transaction and transfer values, the suffixed product list, field-by-field
 * product parsing, SKU values and account columns. A to* method pairs with a parse* method only
 * when both use the same key, such as "cuisine" or "bom". Most parsers return a fresh empty object
 * when their key is absent, but the suffixed, nullable-product and single-bom parsers return null.
 */
package com.melvaren.lib.modservice.cursor;

import android.content.ContentValues;
import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melvaren.lib.modcore.model.Account;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.Bom;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.CardDiscount;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.DiningTable;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.ProductUnit;
import com.melvaren.lib.modcore.model.QueueItem;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.model.TableRegion;
import com.melvaren.lib.modcore.model.TableType;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.lib.modcore.model.Warehouse;

import java.util.ArrayList;
import java.util.List;

/**
 * 模型与 ContentValues 之间的转换。
 */

public class ModelValues {


    /**
     * Serializes the whole book with fastjson into a single string column "bookInfo", the key
     * parseBookInfo reads back; the other single-model writers below follow the same pattern with
     * their own key.
     */
    public static ContentValues toBookInfoValues(@NonNull BookInfo book) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("bookInfo", JSONObject.toJSONString(book));
        return contentValues;
    }

    /**
     * Pairs with parseBookMember through the "bookMember" key.
     */
    public static ContentValues toBookMemberValues(@NonNull BookMember bookMember) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("bookMember", JSONObject.toJSONString(bookMember));
        return contentValues;
    }

    public static ContentValues toContactsValues(Contacts contacts) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("contacts", JSONObject.toJSONString(contacts));
        return contentValues;
    }

    /**
     * Read back by parseCuisine; the key must stay "cuisine" on both sides.
     */
    public static ContentValues toCuisineValues(@NonNull Cuisine cuisine) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("cuisine", JSONObject.toJSONString(cuisine));
        return contentValues;
    }

    /**
     * Read back by parseDiningTable under "diningTable".
     */
    public static ContentValues toDiningTableValues(@NonNull DiningTable diningTable) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("diningTable", JSONObject.toJSONString(diningTable));
        return contentValues;
    }

    /**
     * Returns null unless both product and bom are given, so callers get both keys or no values at
     * all. Here "bom" holds one JSON object, which parseBom reads; parseBomList expects an array
     * under the same key.
     */
    public static ContentValues toProductBomValues(Product product, Bom bom) {
        ContentValues contentValues = null;
        if (product != null && bom != null) {
            contentValues = new ContentValues();
            contentValues.put("product", JSONObject.toJSONString(product));
            contentValues.put("bom", JSONObject.toJSONString(bom));
        }
        return contentValues;
    }

    /**
     * Writes the product and its opening inventory list as two JSON strings; the list is
     * serialized as a JSON array, so an empty list becomes [] rather than a missing key.
     */
    public static ContentValues toProductInventoryValues(@NonNull Product product, @NonNull List<BeginningInventoryInfo> beginningInventoryInfoList) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("product", JSON.toJSONString(product));
        contentValues.put("beginningInventoryInfoList", JSONArray.toJSONString(beginningInventoryInfoList));
        return contentValues;
    }

    /**
     * Read back by parseProductUnit under "productUnit".
     */
    public static ContentValues toProductUnitValues(@NonNull ProductUnit productUnit) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("productUnit", JSONObject.toJSONString(productUnit));
        return contentValues;
    }

    /**
     * A null item gives null instead of empty values, so callers must check the result before use.
     */
    public static ContentValues toQueueItemValues(QueueItem queueItem) {
        ContentValues contentValues = null;
        if (queueItem != null) {
            contentValues = new ContentValues();
            contentValues.put("queueItem", JSONObject.toJSONString(queueItem));
        }
        return contentValues;
    }

    /**
     * Read back by parseTableRegion under "tableRegion".
     */
    public static ContentValues toTableRegionValues(@NonNull TableRegion tableRegion) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("tableRegion", JSONObject.toJSONString(tableRegion));
        return contentValues;
    }

    /**
     * Read back by parseTableType under "tableType".
     */
    public static ContentValues toTableTypeValues(@NonNull TableType tableType) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("tableType", JSONObject.toJSONString(tableType));
        return contentValues;
    }

    /**
     * Read back by parseWarehouse under "warehouse".
     */
    public static ContentValues toWarehouseValues(@NonNull Warehouse warehouse) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("warehouse", JSONObject.toJSONString(warehouse));
        return contentValues;
    }

    /**
     * Flat columns rather than JSON. The in-account code goes to fromAccountUUID and the
     * out-account code to toAccountUUID; the money value is stored as amount, and null strings are
     * stored as null values.
     */
    public static ContentValues toTransactionValues(String transactionId, int transactionType, double transactionMoney, long operateTime, String transactionInAccountCode,
                                                    String transactionOutAccountCode, String transactionRemark) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", transactionId);
        contentValues.put("type", transactionType);
        contentValues.put("operateTime", operateTime);
        contentValues.put("fromAccountUUID", transactionInAccountCode);
        contentValues.put("toAccountUUID", transactionOutAccountCode);
        contentValues.put("amount", transactionMoney);
        contentValues.put("remark", transactionRemark);
        return contentValues;
    }

    /**
     * Uses the same from/to column mapping as toTransactionValues, but the money key here is
     * transferAmount, not amount.
     */
    public static ContentValues toTransferValues(String inAccountCode, String outAccountCode, double transferAmount, String remark) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("fromAccountUUID", inAccountCode);
        contentValues.put("toAccountUUID", outAccountCode);
        contentValues.put("transferAmount", transferAmount);
        contentValues.put("remark", remark);
        return contentValues;
    }

    /**
     * Spreads the list over suffixed columns for parseProductWithSuffix: the first product uses
     * bare keys, later ones append their index. Example: three products give uuid, sortIndex,
     * uuid1, sortIndex1, uuid2, sortIndex2; an empty list gives empty values.
     */
    public static ContentValues toProductListValues(@NonNull List<Product> products) {
        ContentValues contentValues = new ContentValues();
        for (int i = 0; i < products.size(); i++) {
            // 第一个商品不带后缀，之后的以序号为后缀
            String key = i == 0 ? "" : String.valueOf(i);
            Product product = products.get(i);
            contentValues.put("uuid" + key, product.getUuid());
            contentValues.put("sortIndex" + key, product.getSortIndex());
        }
        return contentValues;
    }

    //******************************************************** 解析 ContentValues ***********************************************************/
    public static Product parseProductWithSuffix(@NonNull ContentValues contentValues, String suffix) {
        // Pass "" for the first product and "1", "2" and so on after it, matching
        // toProductListValues. Returns null when the suffixed uuid key is absent, which lets a
        // caller step through suffixes until null; sortIndex is set only when its own suffixed key
        // also exists. Example: suffix "2" reads uuid2 and sortIndex2.
        Product product = new Product();
        if (contentValues.containsKey("uuid" + suffix)) {
            product.setUuid(contentValues.getAsString("uuid" + suffix));//商品的uuid
            if (contentValues.containsKey("sortIndex" + suffix)) {
                product.setSortIndex(contentValues.getAsInteger("sortIndex" + suffix));
            }
        } else {
            product = null;
        }
        return product;
    }

    /**
     * A null list gives null values; otherwise the whole list becomes one JSON array under
     * "CardDiscount".
     */
    public static ContentValues toCardDiscountValues(List<CardDiscount> getCardDiscount) {
        ContentValues contentValues = null;
        if (getCardDiscount == null) return contentValues;
        String holidaysJson = JSONObject.toJSONString(getCardDiscount);
        contentValues = new ContentValues();
        contentValues.put("CardDiscount", holidaysJson);
        return contentValues;

    }


    // *******************************  解析 ContentValues ***********************************************************

    public static Contacts parseContacts(ContentValues values) {
        // A missing key yields a new empty Contacts; when the key is present, fastjson parses the
        // JSON and the empty object is replaced. Most single-model parsers below work the same
        // way.
        Contacts contacts = new Contacts();
        if (values.containsKey("contacts")) {
            String json = values.getAsString("contacts");
            contacts = JSONObject.parseObject(json, Contacts.class);
        }
        return contacts;
    }

    public static SKUType parseSkuType(@NonNull ContentValues contentValues) {
        // The key is "skuTypeItem", not the type name, so a writer must use exactly this key.
        SKUType item = new SKUType();
        if (contentValues.containsKey("skuTypeItem")) {
            String json = contentValues.getAsString("skuTypeItem");
            item = JSONObject.parseObject(json, SKUType.class);
        }
        return item;
    }

    public static Cuisine parseCuisine(@NonNull ContentValues values) {
        Cuisine cuisine = new Cuisine();
        if (values.containsKey("cuisine")) {
            String json = values.getAsString("cuisine");
            cuisine = JSONObject.parseObject(json, Cuisine.class);
        }
        return cuisine;
    }

    public static Warehouse parseWarehouse(@NonNull ContentValues values) {
        Warehouse warehouse = new Warehouse();
        if (values.containsKey("warehouse")) {
            String json = values.getAsString("warehouse");
            warehouse = JSONObject.parseObject(json, Warehouse.class);
        }
        return warehouse;
    }

    public static ProductItem parseProductItem(@NonNull ContentValues values) {
        // Reads one item from "productItem"; the list form lives under "productItemList".
        ProductItem productItem = new ProductItem();
        if (values.containsKey("productItem")) {
            String json = values.getAsString("productItem");
            productItem = JSONObject.parseObject(json, ProductItem.class);
        }
        return productItem;
    }

    public static List<ProductItem> parseProductItems(@NonNull ContentValues values) {
        // Reads the array written by toProductItemsValues; the hasSoldOut flag stored beside it is
        // not read. Returns an empty list, not null, when the key is absent.
        List<ProductItem> productItems = new ArrayList<>();
        if (values.containsKey("productItemList")) {
            String json = values.getAsString("productItemList");
            productItems = JSONArray.parseArray(json, ProductItem.class);
        }
        return productItems;
    }

    public static ProductUnit parseProductUnit(@NonNull ContentValues values) {
        ProductUnit productUnit = new ProductUnit();
        if (values.containsKey("productUnit")) {
            String json = values.getAsString("productUnit");
            productUnit = JSONObject.parseObject(json, ProductUnit.class);
        }
        return productUnit;
    }

    public static Product parseProductFields(@NonNull ContentValues values) {
        // Two sources, never merged: when "product" holds a whole JSON product it is used alone
        // and loose columns such as name are ignored; otherwise each column is copied only if its
        // key exists, so absent columns keep the defaults of a new Product. Example: values
        // {"name": "Tea", "sellPrice": 3.5} give a Product with just those two fields set.
        Product product = new Product();
        if (values.containsKey("product")) {
            String json = values.getAsString("product");

            product = JSON.parseObject(json, Product.class);
        } else {
            if (values.containsKey("name")) {
                String name = values.getAsString("name");
                product.setName(name);//商品名称
            }

            if (values.containsKey("type")) {
                String type = values.getAsString("type");
                product.setType(type);//商品类型
            }

            if (values.containsKey("memo")) {
                String memo = values.getAsString("memo");
                product.setMemo(memo);//商品备注
            }

            if (values.containsKey("property")) {
                String property = values.getAsString("property");
                product.setProperty(property);//商品属性
            }

            if (values.containsKey("imageName")) {
                String imageName = values.getAsString("imageName");
                product.setImageName(imageName);//商品图片名字
            }

            if (values.containsKey("unit")) {
                String unit = values.getAsString("unit");
                product.setUnit(unit);//商品单位
            }

            if (values.containsKey("code")) {
                String code = values.getAsString("code");
                product.setCode(code);//商品编码
            }

            if (values.containsKey("categoryPath")) {
                String categoryPath = values.getAsString("categoryPath");
                product.setCategoryPath(categoryPath);//商品分类路径
            }

            // getAsDouble also accepts a numeric string and returns null for a value it cannot
            // convert.
            if (values.containsKey("sellPrice")) {
                Double sellPrice = values.getAsDouble("sellPrice");
                product.setSellPrice(sellPrice);//零售价
            }

            if (values.containsKey("currency")) {
                String currency = values.getAsString("currency");
                product.setCurrency(currency);//货币
            }

            if (values.containsKey("isGoodsHidden")) {
                Boolean isSaleable = values.getAsBoolean("isGoodsHidden");
                product.setIsGoodsHiden(isSaleable);//是否隐藏商品
            }

            if (values.containsKey("isSKUHidden")) {
                Boolean isSKUHidden = values.getAsBoolean("isSKUHidden");
                product.setIsSKUHidden(isSKUHidden);//是否隐藏SKU
            }

            if (values.containsKey("uuid")) {
                String uuid = values.getAsString("uuid");
                product.setUuid(uuid);//商品的uuid
            }

            if (values.containsKey("unitUUID")) {
                String unitUUID = values.getAsString("unitUUID");
                product.setUnitUUID(unitUUID);//属于哪个单位的UUID
            }

            if (values.containsKey("categoryUUID")) {
                String categoryUUID = values.getAsString("categoryUUID");
                product.setCategoryUUID(categoryUUID);//属于哪个类目的UUID
            }

            // The column is productSKUUUID while the setter is setSkuUUID; writers must use the
            // column name.
            if (values.containsKey("productSKUUUID")) {
                String skuUUID = values.getAsString("productSKUUUID");
                product.setSkuUUID(skuUUID);//商品属于哪个SKU的UUID
            }

            if (values.containsKey("productBarCode")) {
                String productBarCode = values.getAsString("productBarCode");
                product.setProductBarCode(productBarCode);//商品条码
            }

            if (values.containsKey("productMerchantCode")) {
                String productMerchantCode = values.getAsString("productMerchantCode");
                product.setProductMerchantCode(productMerchantCode);//商品商家编码
            }

            if (values.containsKey("sortIndex")) {
                Integer sortIndex = values.getAsInteger("sortIndex");
                product.setSortIndex(sortIndex);
            }
        }

        return product;
    }

    public static SKUValue parseSkuValue(@NonNull ContentValues values) {
        // Flat columns only, with no JSON form; here type and value mean the SKU type and SKU
        // value, unlike the type column in parseProductFields. Absent keys leave fields unset.
        SKUValue skuValue = new SKUValue();

        if (values.containsKey("valueUUID")) {
            String valueUUID = values.getAsString("valueUUID");
            skuValue.setSkuValueUUID(valueUUID);//SKU值的UUID
        }

        if (values.containsKey("value")) {
            String value = values.getAsString("value");
            skuValue.setSkuValue(value);//SKU值
        }

        if (values.containsKey("typeUUID")) {
            String typeUUID = values.getAsString("typeUUID");
            skuValue.setSkuTypeUUID(typeUUID);//SKU类型的UUID
        }

        if (values.containsKey("type")) {
            String type = values.getAsString("type");
            skuValue.setSkuType(type);//SKU类型
        }

        return skuValue;
    }

    public static BookInfo parseBookInfo(@NonNull ContentValues contentValues) {
        // Pairs with toBookInfoValues through "bookInfo"; an empty BookInfo comes back when the
        // key is absent.
        BookInfo book = new BookInfo();
        if (contentValues.containsKey("bookInfo")) {
            String json = contentValues.getAsString("bookInfo");
            book = JSONObject.parseObject(json, BookInfo.class);
        }
        return book;
    }

    public static BookMember parseBookMember(@NonNull ContentValues contentValues) {
        // Pairs with toBookMemberValues through "bookMember".
        BookMember bookMember = new BookMember();
        if (contentValues.containsKey("bookMember")) {
            String json = contentValues.getAsString("bookMember");
            bookMember = JSONObject.parseObject(json, BookMember.class);
        }
        return bookMember;
    }

    public static Role parseRole(@NonNull ContentValues contentValues) {
        // Reads "role"; no writer in this class fills that key, so the values must be built
        // elsewhere.
        Role role = new Role();
        if (contentValues.containsKey("role")) {
            String json = contentValues.getAsString("role");
            role = JSONObject.parseObject(json, Role.class);
        }
        return role;
    }

    public static Account parseAccount(ContentValues contentValues) {
        // Works in two stages: first an Account parsed from the "Account" JSON, or an empty one,
        // then every capitalized column that is present overwrites its field, so columns take
        // precedence over the JSON. Example: if the JSON sets the account name and the AccountName
        // column also exists, the column's value is kept.
        Account account = new Account();
        if (contentValues.containsKey("Account")) {
            String json = contentValues.getAsString("Account");
            account = JSONObject.parseObject(json, Account.class);
        }

        if (contentValues.containsKey("AccountDomain")) {
            account.setAccountDomain(contentValues.getAsString("AccountDomain"));
        }

        if (contentValues.containsKey("AccountName")) {
            account.setAccountName(contentValues.getAsString("AccountName"));
        }

        if (contentValues.containsKey("AccountType")) {
            account.setAccountType(contentValues.getAsString("AccountType"));
        }

        if (contentValues.containsKey("AccountMemo")) {
            account.setAccountMemo(contentValues.getAsString("AccountMemo"));
        }

        if (contentValues.containsKey("AccountProperty")) {
            account.setAccountProperty(contentValues.getAsString("AccountProperty"));
        }

        if (contentValues.containsKey("AccountCode")) {
            account.setAccountCode(contentValues.getAsString("AccountCode"));
        }

        if (contentValues.containsKey("AccountCategoryPath")) {
            account.setAccountCategoryPath(contentValues.getAsString("AccountCategoryPath"));
        }

        // BindGoodsSchema, BalanceTime, AccountMark and AccountCurrency are read as integers and
        // BalanceGoodsAmount and BalanceGoodsPrice as doubles; the rest are read as strings.
        if (contentValues.containsKey("BindGoodsSchema")) {
            account.setBindGoodsSchema(contentValues.getAsInteger("BindGoodsSchema"));
        }

        if (contentValues.containsKey("BindGoodsDomain")) {
            account.setBindGoodsDomain(contentValues.getAsString("BindGoodsDomain"));
        }

        if (contentValues.containsKey("BindGoodsName")) {
            account.setBindGoodsName(contentValues.getAsString("BindGoodsName"));
        }

        if (contentValues.containsKey("BindGoodsType")) {
            account.setBindGoodsType(contentValues.getAsString("BindGoodsType"));
        }

        if (contentValues.containsKey("BindGoodsUnit")) {
            account.setBindGoodsUnit(contentValues.getAsString("BindGoodsUnit"));
        }

        if (contentValues.containsKey("BindGoodsCode")) {
            account.setBindGoodsCode(contentValues.getAsString("BindGoodsCode"));
        }

        if (contentValues.containsKey("BalanceGoodsAmount")) {
            account.setBalanceGoodsAmount(contentValues.getAsDouble("BalanceGoodsAmount"));
        }

        if (contentValues.containsKey("BalanceGoodsPrice")) {
            account.setBalanceGoodsPrice(contentValues.getAsDouble("BalanceGoodsPrice"));
        }

        if (contentValues.containsKey("BalanceTime")) {
            account.setBalanceTime(contentValues.getAsInteger("BalanceTime"));
        }

        if (contentValues.containsKey("BalanceGoodsCurrency")) {
            account.setBalanceGoodsCurrency(contentValues.getAsString("BalanceGoodsCurrency"));
        }

        if (contentValues.containsKey("Uuid")) {
            account.setUuid(contentValues.getAsString("Uuid"));
        }

        if (contentValues.containsKey("AccountMark")) {
            account.setAccountMark(contentValues.getAsInteger("AccountMark"));
        }

        if (contentValues.containsKey("AccountCurrency")) {
            account.setAccountCurrency(contentValues.getAsInteger("AccountCurrency"));
        }

        if (contentValues.containsKey("AccountParentUUID")) {
            account.setAccountParentUUID(contentValues.getAsString("AccountParentUUID"));
        }

        return account;
    }

    public static TableType parseTableType(@NonNull ContentValues contentValues) {
        // Pairs with toTableTypeValues through "tableType".
        TableType tableType = new TableType();
        if (contentValues.containsKey("tableType")) {
            String json = contentValues.getAsString("tableType");
            tableType = JSONObject.parseObject(json, TableType.class);
        }
        return tableType;
    }

    public static TableRegion parseTableRegion(@NonNull ContentValues contentValues) {
        // Pairs with toTableRegionValues through "tableRegion".
        TableRegion tableRegion = new TableRegion();
        if (contentValues.containsKey("tableRegion")) {
            String json = contentValues.getAsString("tableRegion");
            tableRegion = JSONObject.parseObject(json, TableRegion.class);
        }
        return tableRegion;
    }

    public static DiningTable parseDiningTable(@NonNull ContentValues contentValues) {
        // Pairs with toDiningTableValues through "diningTable".
        DiningTable diningTable = new DiningTable();
        if (contentValues.containsKey("diningTable")) {
            String json = contentValues.getAsString("diningTable");
            diningTable = JSONObject.parseObject(json, DiningTable.class);
        }
        return diningTable;
    }

    public static Category parseCategory(ContentValues values) {
        // Reads "categoryItem", a key no writer in this class uses.
        Category category = new Category();
        if (values.containsKey("categoryItem")) {
            String json = values.getAsString("categoryItem");
            category = JSONObject.parseObject(json, Category.class);
        }
        return category;
    }

    public static Unit parseUnit(ContentValues values) {
        // Reads "unitItem", a key no writer in this class uses.
        Unit unit = new Unit();
        if (values.containsKey("unitItem")) {
            String json = values.getAsString("unitItem");
            unit = JSONObject.parseObject(json, Unit.class);
        }
        return unit;
    }

    public static List<Bom> parseBomList(ContentValues values) {
        // Expects a JSON array under "bom", as toBomListValues writes it; returns an empty list
        // when the key is absent.
        List<Bom> bomList = new ArrayList<>();
        if (values.containsKey("bom")) {
            String json = values.getAsString("bom");
            bomList = JSONArray.parseArray(json, Bom.class);
        }
        return bomList;
    }

    public static Product parseNullableProduct(ContentValues values) {
        // Uses the same "product" key as parseProductFields, but returns null when it is absent
        // and never falls back to loose columns.
        Product product = null;
        if (values.containsKey("product")) {
            String json = values.getAsString("product");
            product = JSONObject.parseObject(json, Product.class);
        }
        return product;
    }

    public static Bom parseBom(ContentValues values) {
        // Expects a single JSON object under "bom", as toProductBomValues writes it; returns null
        // when the key is absent.
        Bom bom = null;
        if (values.containsKey("bom")) {
            String json = values.getAsString("bom");
            bom = JSONObject.parseObject(json, Bom.class);
        }
        return bom;
    }

    public static ContentValues toProductItemsValues(List<ProductItem> productItemList, boolean hasSoldOut) {
        // The list goes in as a JSON array and hasSoldOut as a separate boolean column;
        // parseProductItems reads only the list.
        ContentValues contentValues = new ContentValues();
        contentValues.put("productItemList", JSONArray.toJSONString(productItemList));
        contentValues.put("hasSoldOut", hasSoldOut);
        return contentValues;
    }

    public static ContentValues toBomListValues(List<Bom> bomList) {
        // A null list gives null values. JSONObject.toJSONString is the static serializer
        // inherited from JSON, so the list is still written as an array that parseBomList can
        // read.
        ContentValues contentValues = null;
        if (bomList != null) {
            contentValues = new ContentValues();
            contentValues.put("bom", JSONObject.toJSONString(bomList));
        }
        return contentValues;
    }
}
