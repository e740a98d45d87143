/*
 * Holds a manifest being edited before it is saved. It keeps line items in an insertion-ordered
 * map keyed by product, unit, sorted SKU value UUIDs and property, and type-8 stock-counting rows
 * in a second map. It also tracks payments, fees, an erase amount and, for settlement drafts,
 * ManifestARAP records. Callers expand SKU combinations with buildTransactions or
 * buildCountingTransactions, add the chosen rows, set contact, discount and payments, then call a
 * submit* method. That method picks a ManifestSubmitter and runs the shared submit flow under the
 * agent's write lock. Service lookups go through agent.getCurrentServiceManager inside lock/unlock
 * pairs released in finally blocks.
 */
package com.melvaren.lib.modservice.operator;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.melvaren.lib.common.io.StringUtils;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.ProductService;
import com.melvaren.lib.modcore.SKUService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.CountingTransaction;
import com.melvaren.lib.modcore.model.Fee;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestARAP;
import com.melvaren.lib.modcore.model.ManifestInfo;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.SKUInventory;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.request.SmallShopApi;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 用于管理单据
 */
public class ManifestDraft implements Cloneable {

    /**
     * Supplies the service manager, current member, user info and the read/write locks used around
     * every service call.
     */
    protected AccountBookAgent agent;

    /**
     * Header being built; its type decides whether the contact is stored as seller (types 0 and 5)
     * or buyer (all other types).
     */
    protected Manifest manifest;

    /**
     * Set by setContacts, created on demand by getContacts, and dropped by setContactUUID when the
     * UUID no longer matches.
     */
    private Contacts contacts;

    /**
     * Cache of productUUID + skuValueUUID strings used by hasSku; null means it must be rebuilt,
     * and invalidateCaches nulls it whenever items change.
     */
    private HashSet<String> skuKeys = null;

    /**
     * Cached result of getTotal; -1 marks it stale. getTotal reuses it only when positive, so a
     * zero total is recomputed on every call.
     */
    private double cachedTotal = -1;

    /**
     * Payments entered for the manifest; addPayment merges a payment into an equal existing entry
     * instead of adding a duplicate.
     */
    protected List<Payment> payments = new ArrayList<>();

    /**
     * Line items keyed by keyOf; insertion order sets the order of listTransactions and of the
     * arrays sent to the services.
     */
    private HashMap<String, Manifest.ManifestTransaction> transactions = new LinkedHashMap<>();

    /**
     * Amount knocked off the balance; resetTotal sets it back to 0 whenever the item total
     * changes.
     */
    protected double eraseAmount = 0;

    /**
     * When non-null, getBalance and resolveId use these records instead of the line items.
     */
    private ManifestARAP[] araps;

    /**
     * -1 means unset; submitWithFee refuses to run while it is -1, and a positive value triggers
     * the desk status update after a third-party submit.
     */
    protected long requestId = -1;

    /**
     * Set through setOrderCode and handed to submit by submitZeroFee, submitWithFee and
     * submitList.
     */
    protected String orderCode = "";

    /**
     * Applied to the manifest by submit when non-empty; copyFrom fills it before clearing the
     * manifest's own field.
     */
    private String plateNumber = "";

    /**
     * Concatenated onto the manifest remark each time submit passes its empty-items check.
     */
    private String appendedRemark = "";

    /**
     * Counting rows for type-8 manifests, keyed by countingKey; they do not feed getTotal.
     */
    private HashMap<String, CountingTransaction> countingTransactions = new LinkedHashMap<>();

    protected Manifest.ManifestTransaction[] selectedTransactions = null;

    /**
     * May be replaced with null through setFees; most submitters recreate an empty list before
     * converting it to an array.
     */
    protected List<Fee> fees = new ArrayList<>();

    /**
     * Header copy taken by takeSnapshot and returned by getSnapshot.
     */
    private Manifest savedManifest;

    /**
     * Used by submitList. It forwards only the items, header fields, the amount argument, erase
     * amount and contact, ignoring payments and requestId.
     */
    protected ManifestSubmitter transactionSubmitter = new ManifestSubmitter() {
        @Override
        public int submit(ManifestService manifestService, ManifestInfo manifest, Manifest.ManifestTransaction[] transactions, double totalAmount, double eraseAmount, String contactUUID, List<Payment> payments, long requestId) {
            return manifestService.savePayErrorManifest2(transactions, manifest.type, manifest.dateInSecond, manifest.id, totalAmount, manifest.manifestRemark, eraseAmount, contactUUID);
        }
    };

    /**
     * Used by submitWithFee; restores a null fee list to an empty one, then pre-inserts the
     * manifest with requestId and the fees as an array.
     */
    protected ManifestSubmitter feeSubmitter = (manifestService, info, transactions, totalAmount, eraseAmount, contactUUID, payments, requestId) -> {
        if(this.fees == null){
            this.fees = new ArrayList<>();
        }
        return manifestService.preInsertManifest(info, transactions, totalAmount, eraseAmount, contactUUID, "", requestId, fees.toArray(new Fee[0]));
    };

    /**
     * Used by submitZeroFee; pre-inserts or updates the manifest with requestId and sends no fees.
     */
    protected ManifestSubmitter zeroFeeSubmitter = (manifestService, info, transactions, totalAmount, eraseAmount, contactUUID, payments, requestId) ->
            manifestService.preInsertOrUpdateManifest2(transactions, info.type, info.dateInSecond, info.id, totalAmount, info.manifestRemark, eraseAmount, contactUUID, "", requestId);

    /**
     * Save strategy passed to submit. The returned int is an error code: 0 is success, -15 and -25
     * produce an empty-string result, and other values are reported as text.
     */
    interface ManifestSubmitter {
        int submit(ManifestService manifestService, ManifestInfo manifest, Manifest.ManifestTransaction[] transactions,
                   double totalAmount, double eraseAmount, String contactUUID, List<Payment> payments, long requestId);
    }

    /**
     * Default strategy of submitDefault, and the only one submit recognises by type to run the
     * desk status update afterwards.
     */
    private class ThirdPartyManifestSubmitter implements ManifestSubmitter {

        @Override
        public int submit(ManifestService manifestService, ManifestInfo manifest, Manifest.ManifestTransaction[] transactions,
                          double totalAmount, double eraseAmount, String contactUUID, List<Payment> payments, long requestId) {
            // For status 2 the remote order must be completed first. A missing token or a
            // non-empty reply message returns -1 before anything is written locally.
            if (manifest.status == 2) {
                String token = agent.getUserInfo().getToken();
                if (TextUtils.isEmpty(token)) {
                    return -1;
                }
                String message = new SmallShopApi().completeOrder(token, manifest.thirdPartOrderId);
                if (StringUtils.isNotEmpty(message)) {
                    return -1;
                }
            }
            // setFees can leave fees null, so an empty list is restored before toArray.
            if (fees == null) {
                fees = new ArrayList<>();
            }
            return manifestService.insertManifestWithPayments(manifest, transactions, totalAmount, eraseAmount, contactUUID, payments, fees.toArray(new Fee[fees.size()]));
        }
    }

    protected ManifestSubmitter thirdPartSubmitter = new ThirdPartyManifestSubmitter();

    /**
     * Used by submitDefault when alternateSubmit is set; updates an existing manifest with its
     * payments and fees instead of inserting one.
     */
    protected ManifestSubmitter paymentFeeSubmitter = (manifestService, manifestInfo, manifestTransactions, totalAmount, eraseAmount, contactUUID, payments, requestId) -> {
        if (fees == null) {
            fees = new ArrayList<>();
        }
        return manifestService.updateManifestWithPayments(manifestInfo, manifestTransactions, totalAmount, eraseAmount, contactUUID, payments, fees.toArray(new Fee[fees.size()]));
    };

    /**
     * Used by submitPlain; inserts the manifest with payments and the current fee list.
     */
    protected ManifestSubmitter listFeeSubmitter = (manifestService, manifestInfo, manifestTransactions, totalAmount, eraseAmount, contactUUID, payments, requestId) -> {
        return manifestService.insertManifestWithPayments(manifestInfo, manifestTransactions, totalAmount, eraseAmount, contactUUID, payments, fees.toArray(new Fee[fees.size()]));
    };

    /**
     * Chosen at construction from an existing manifest; makes submitDefault update instead of
     * insert.
     */
    protected boolean alternateSubmit;

    /**
     * Starts a blank draft of the given type. The date is now in seconds, the discount 1.0 and the
     * source warehouse 0. Since araps is null and the new id is empty, resolveId asks the manifest
     * service to generate an id.
     */
    public ManifestDraft(@NonNull AccountBookAgent agent, int type) {
        this.agent = agent;
        if (type == 8) {
            countingTransactions = new LinkedHashMap<>();
        }
        manifest = new Manifest();
        manifest.setType(type);
        manifest.setDateInSecond(System.currentTimeMillis() / 1000);
        manifest.setDiscount(1.0);
        manifest.sourceWarehouseID = 0;
        manifest.id = resolveId();
        // Blanks the contact UUID on the side that the type uses, so the contact starts empty.
        if (manifest.getType() == 0 || manifest.getType() == 5) {
            manifest.setSellerUUID("");
        } else {
            manifest.setBuyerUUID("");
        }
        transactions = new LinkedHashMap<>();
        eraseAmount = 0;
    }

    /**
     * Starts a settlement draft for a contact. Types 0 and 5 become type 5 with a seller, every
     * other type becomes type 4 with a buyer. araps is assigned after resolveId, so the id still
     * comes from the manifest service, not from the ARAP records.
     */
    public ManifestDraft(@NonNull AccountBookAgent agent, int type, String contactUUID, ManifestARAP[] araps) {
        this.agent = agent;
        manifest = new Manifest();
        if (type == 0 || type == 5) {
            manifest.setType(5);
            manifest.setSellerUUID(contactUUID);
        } else {
            manifest.setType(4);
            manifest.setBuyerUUID(contactUUID);
        }
        manifest.id = resolveId();
        this.araps = araps;
        transactions = new LinkedHashMap<>();
        eraseAmount = 0;
    }

    /**
     * Reopens an existing manifest: builds a blank draft of its type, then copyFrom copies the
     * header, fees and contact and loads its items.
     */
    public ManifestDraft(@NonNull AccountBookAgent agent, Manifest manifest, boolean alternateSubmit) {
        this(agent, manifest.getType());
        copyFrom(manifest);
        this.alternateSubmit = alternateSubmit;
    }

    /**
     * Called after any change to the item map so that hasSku and getTotal rebuild from the current
     * items.
     */
    private void invalidateCaches() {
        skuKeys = null;
        resetTotal();
    }

    /**
     * Every total change also zeroes the erase amount, so any erasing must be reapplied after
     * items are edited.
     */
    private void resetTotal() {
        cachedTotal = -1;
        resetEraseAmount();
    }

    private double sumPayments() {
        double total = 0;
        for (Payment payment : payments) {
            total += payment.amount;
        }
        return total;
    }

    /**
     * Builds a DecimalFormat pattern whose length grows with digits and formats the amount with
     * it; mapInventoryByValue uses this for inventory counts.
     */
    private String formatAmount(double amount, int digits) {
        StringBuilder fraction = new StringBuilder("");
        if (digits != 0) {
            fraction.append("");
            for (int i = 0; i < digits; i++) {
                fraction.append("");
            }
        }
        return new DecimalFormat(fraction.toString()).format(amount);
    }

    private String buildSkuKey(Product product, String[] skuUUIDs) {
        return buildKey(product.uuid, product.unitUUID, skuUUIDs);
    }

    /**
     * Key is product UUID + unit UUID + SKU UUIDs in sorted order, so the same combination matches
     * whatever order its UUIDs arrive in. Example: "P", "U", ["b","a"] gives "PUab". The caller's
     * array is sorted in place.
     */
    private String buildKey(String productUUID, String unitUUID, String[] skuUUIDs) {
        String key = productUUID + unitUUID;
        if (skuUUIDs != null) {
            Arrays.sort(skuUUIDs);
            for (String skuUUID : skuUUIDs) {
                key += skuUUID;
            }
        }
        return key;
    }

    /**
     * Splits each inventory's SKU value text into parts and keeps only entries with exactly length
     * parts. The sorted parts are joined into a key that maps to the formatted current count.
     * valueMapByKey builds keys the same way from transactions.
     */
    private Map<String, String> mapInventoryByValue(SKUInventory[] source, int length, int digits) {
        Map<String, String> result = new HashMap<>();
        List<SKUInventory> skuInventories = Arrays.asList(source);
        for (SKUInventory skuInventory : skuInventories) {
            String[] skuValues = skuInventory.getProductSkuValue().split("");
            if (skuValues.length == length) {
                List<String> values = Arrays.asList(skuValues);
                Collections.sort(values);
                result.put(StringUtils.join("", values), formatAmount(skuInventory.currentTotalCount, digits));
            }
        }
        return result;
    }

    /**
     * Stamps the operator id (current member's user id, else the logged-in user's) before storing.
     * parseInt throws NumberFormatException on a non-numeric id. An existing entry with the same
     * key is replaced.
     */
    private void putTransaction(String key, Manifest.ManifestTransaction transaction) {
        if (agent != null) {
            BookMember member = agent.getCurrentMember();
            if (null != member) {
                transaction.setOperatorID(Integer.parseInt(member.getUserId()));
            } else {
                transaction.setOperatorID(Integer.parseInt(agent.getUserInfo().getUserId()));
            }
        }
        transactions.put(key, transaction);
        invalidateCaches();
    }

    /**
     * Returns the keys of every SKU combination the product's SKU group allows. It returns an
     * empty set when there is no service manager or no SKU values. Values are grouped by SKU type
     * under the read lock, then enumerated after the lock is released.
     */
    private HashSet<String> skuKeysOf(Product product) {
        HashSet<String> result = new HashSet<>();
        Map<String, List<SKUValue>> map = null;
        List<String[]> permutations = new ArrayList<>();
        try {
            agent.lockRead();
            ServiceManager serviceManager = agent.getCurrentServiceManager();
            if (serviceManager == null) {
                return result;
            }
            SKUService skuService = serviceManager.getSkuService();

            SKUValue[] skuValues = skuService.findGoodsSku(product.skuUUID).getSkuValues();
            if (null != skuValues) {
                map = new HashMap<>();

                for (SKUValue value : skuValues) {
                    if (!map.containsKey(value.getSkuType())) {
                        List<SKUValue> list = new ArrayList<>();
                        list.add(value);
                        map.put(value.getSkuType(), list);
                    } else {
                        map.get(value.getSkuType()).add(value);
                    }
                }
            }
        } finally {
            agent.unlockRead();
        }

        if (null == map) {
            return result;
        }

        List<String> types = new ArrayList<>();
        types.addAll(map.keySet());

        // count is the number of combinations, the product of the group sizes; an empty group
        // makes it 0 and no keys are produced.
        int count = 1;
        for (String key : types) {
            List<SKUValue> values = map.get(key);
            count *= values.size();
        }

        int dimension = types.size();
        int ratio = 1;

        // Mixed-radix walk over the combinations. Example with groups of 2 and 3 values (count 6):
        // pass 0 uses index j % 2, giving 0,1,0,1,0,1. Pass 1 uses ratio 2 and index (2 + j) / 2 %
        // 3, giving 1,1,2,2,0,0, so all six pairs differ.
        for (int i = 0; i < dimension; i++) {
            String skuType = types.get(i);
            List<SKUValue> values = map.get(skuType);
            int repetition = values.size();

            for (int j = 0; j < count; j++) {
                String[] uuids;
                // The first pass creates one array per combination; later passes fill further
                // slots of the same arrays by position j.
                if (i == 0) {
                    uuids = new String[dimension];
                    permutations.add(uuids);
                } else {
                    uuids = permutations.get(j);
                }

                int index = (i * dimension + j) / ratio % repetition;
                // Slots are filled from the end; buildKey sorts the array, so slot order does not
                // affect the key.
                uuids[dimension - i - 1] = values.get(index).getSkuValueUUID();
            }

            ratio *= repetition;
        }

        for (String[] skuValueUUIDs : permutations) {
            String skuKey = buildKey(product.uuid, product.unitUUID, skuValueUUIDs);
            result.add(skuKey);
        }

        return result;
    }

    /**
     * Indexes the detail's SKU inventories by buildKey, the scheme countingKey uses, so counting
     * rows can find their stock. A null or empty inventory array gives an empty map.
     */
    private Map<String, SKUInventory> inventoryByKey(InventoryDetail source) {
        Map<String, SKUInventory> result = new HashMap<>();

        SKUInventory[] skuInventories = source.getSkuInventories();
        if (skuInventories == null || skuInventories.length == 0) {
            return result;
        }

        String productUUID = source.getProductUUID();
        String unitUUID = source.getProductUnitUUID();

        for (SKUInventory inventory : skuInventories) {
            String key = buildKey(productUUID, unitUUID, inventory.skuUUIDs);
            result.put(key, inventory);
        }

        return result;
    }

    /**
     * Returns an empty string when no service manager is available.
     */
    private String generateId(int type) {
        String code = "";
        try {
            agent.lockRead();
            ServiceManager serviceManager = agent.getCurrentServiceManager();
            if (serviceManager != null) {
                ManifestService manifestService = serviceManager.getManifestService();
                code = manifestService.generateManifestId(type);
            }
        } finally {
            agent.unlockRead();
        }
        return code;
    }

    /**
     * Copies the header fields of an existing manifest into this draft.
     */
    private void copyFrom(Manifest source) {

        manifest.setDateInSecond(source.getDateInSecond());
        manifest.setId(source.getId());
        manifest.setDiscount(source.getDiscount());
        manifest.setManifestRemark(source.getManifestRemark());
        manifest.status = source.status;
        manifest.thirdPartType = source.thirdPartType;
        manifest.thirdPartOrderId = source.thirdPartOrderId;
        manifest.sourceWarehouseID = source.sourceWarehouseID;

        // Reads the plate number from this draft's own manifest and then clears it there, so
        // submit applies it only from the plateNumber field.
        plateNumber = manifest.getPlateNumber();
        // 单据列表数据不包括多次挂单暂存的车牌号
        manifest.setPlateNumber("");

        // Fees are appended to the current list, not replacing it.
        Fee[] fees = source.fees;
        if (fees != null && fees.length > 0) {
            Collections.addAll(this.fees, fees);
        }

        Contacts contacts = new Contacts();
        int type = source.getType();
        if (type == 0 || type == 5) {
            contacts.setName(source.getSellerName());
            contacts.setUuid(source.getSellerUUID());
        } else {
            contacts.setName(source.getBuyerName());
            contacts.setUuid(source.getBuyerUUID());
        }
        setContacts(contacts);

        // Rebuilds the item map from the source's transactions, including SKU values and bom,
        // under the read lock.
        loadSkuValues(source);

        // Must follow loadSkuValues: adding items calls invalidateCaches, which zeroes
        // eraseAmount, so setting it earlier would be lost.
        eraseAmount = source.getEraseAmount();
    }

    /**
     * Maps each transaction's sorted, joined SKU value names to its keyOf key, the counterpart of
     * mapInventoryByValue.
     */
    private Map<String, String> valueMapByKey(List<Manifest.ManifestTransaction> source) {
        Map<String, String> result = new HashMap<>();
        for (Manifest.ManifestTransaction transaction : source) {
            SKUValue[] skuValues = transaction.getSkuValues();
            List<String> values = skuValueNames(Arrays.asList(skuValues));
            Collections.sort(values);
            result.put(StringUtils.join("", values), keyOf(transaction));
        }
        return result;
    }

    private List<String> skuValueNames(List<SKUValue> values) {
        List<String> result = new ArrayList<>();
        for (SKUValue value : values) {
            result.add(value.getSkuValue());
        }
        return result;
    }

    private void removeByKey(String key) {
        transactions.remove(key);
        invalidateCaches();
    }

    /**
     * 在仓库间调拨。
     *
     * @return true 单据保存成功。false 保存失败。
     */
    public boolean updateManifest() {
        // Saves a warehouse transfer of the current items between the source and target
        // warehouses. It returns false without a service call when there are no items, and true
        // only when transferManifest2 returns 0.
        List<Manifest.ManifestTransaction> transactions = listTransactions();

        if (transactions.isEmpty()) {
            return false;
        }

        Manifest.ManifestTransaction[] result = new Manifest.ManifestTransaction[transactions.size()];
        transactions.toArray(result);

        long date = manifest.getDateInSecond();
        String id = manifest.getId();
        long sourceWarehouse = manifest.sourceWarehouseID;
        long targetWarehouse = manifest.targetWarehouseID;
        String remark = manifest.getManifestRemark();

        try {
            agent.lockWrite();

            ServiceManager serviceManager = agent.getCurrentServiceManager();

            if (serviceManager != null) {
                ManifestService arapService = serviceManager.getManifestService();
                int error = arapService.transferManifest2(date, id, sourceWarehouse, targetWarehouse, result, remark);
                return error == 0;
            }
            return false;
        } finally {
            agent.unlockWrite();
        }
    }

    /**
     * 去零。删除分和角。
     */
    public double eraseFraction() {
        // Erases the whole fractional part of the balance. Example: a balance of 123.45 gives
        // about 0.45, subject to double rounding.
        return fractionDigits(0);
    }

    public void resetEraseAmount() {
        eraseAmount = 0;
    }

    public double getEraseAmount() {
        return eraseAmount;
    }

    /**
     * Writes the current items and total into the draft's manifest and returns that same instance
     * rather than a copy.
     */
    public Manifest buildManifest() {
        List<Manifest.ManifestTransaction> transactions = new ArrayList<>(this.transactions.values());
        Manifest.ManifestTransaction[] result = new Manifest.ManifestTransaction[transactions.size()];
        transactions.toArray(result);
        manifest.setManifestTransactions(result);
        manifest.setAmount(getTotal());
        return manifest;
    }

    /**
     * Object.clone copies fields shallowly; this then replaces the manifest, contacts, each
     * transaction and each ARAP with clones. The payments list, fee list, counting map and
     * selection are still shared with the original. Returns null if clone throws.
     */
    public ManifestDraft deepCopy() {
        ManifestDraft cloned = null;
        try {
            cloned = (ManifestDraft) super.clone();
            cloned.agent = agent;
            cloned.skuKeys = null;
            cloned.cachedTotal = -1;
            // clone manifest
            if (manifest == null) {
                cloned.manifest = null;
            } else {
                cloned.manifest = manifest.clone();
            }

            if (contacts == null) {
                cloned.contacts = null;
            } else {
                cloned.contacts = contacts.clone();
            }

            // Entries keep their keys and null values are carried over as null.
            cloned.transactions = new HashMap<>();

            if (transactions != null) {
                for (Map.Entry<String, Manifest.ManifestTransaction> entry : transactions.entrySet()) {
                    String key = entry.getKey();
                    Manifest.ManifestTransaction transaction = entry.getValue();
                    if (transaction != null) {
                        Manifest.ManifestTransaction clone = transaction.clone();
                        cloned.transactions.put(key, clone);
                    } else {
                        cloned.transactions.put(key, null);
                    }
                }
            }
            // clone araps
            if (araps != null) {
                cloned.araps = araps.clone();
                int arapNum = araps.length;
                for (int i = 0; i < arapNum; i++) {
                    ManifestARAP arap = araps[i];
                    if (arap != null) {
                        cloned.araps[i] = arap.clone();
                    } else {
                        cloned.araps[i] = null;
                    }
                }
            }

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return cloned;
    }

    /**
     * Empties both item maps; payments, fees and the erase amount stay as they were.
     */
    public void clearAll() {
        transactions.clear();
        countingTransactions.clear();
        cachedTotal = -1;
    }

    /**
     * Counts only fees that are negative or whose account UUID equals the literal, adding their
     * absolute values. Example: fees of -5 and 3 on another account give 5.
     */
    public double sumFees() {
        double total = 0;
        if (fees != null && fees.size() > 0) {
            for (Fee fee : fees) {
                if (fee.amount < 0 || "".equals(fee.accountUUID)) {
                    total += Math.abs(fee.amount);
                }
            }
        }
        return total;
    }

    /**
     * Reads the shipping-fee account UUID from the manifest service under the read lock.
     */
    public String getPrimaryCode() {
        try {
            agent.lockRead();
            ServiceManager serviceManager = agent.getCurrentServiceManager();
            return serviceManager.getManifestService().getShippingFeeAccountUuid();
        } finally {
            agent.unlockRead();
        }
    }

    /**
     * Reads the box-fee account UUID from the manifest service under the read lock.
     */
    public String getSecondaryCode() {
        try {
            agent.lockRead();
            ServiceManager serviceManager = agent.getCurrentServiceManager();
            return serviceManager.getManifestService().getBoxFeeAccountUuid();
        } finally {
            agent.unlockRead();
        }
    }

    /**
     * Stores a clone of the header with the current item array. Later edits to the draft's header
     * or map leave it alone, but the transaction objects in the array are the draft's own.
     */
    public void takeSnapshot() {
        savedManifest = manifest.clone();

        List<Manifest.ManifestTransaction> transactions = listTransactions();

        Manifest.ManifestTransaction[] result = new Manifest.ManifestTransaction[transactions.size()];
        transactions.toArray(result);

        savedManifest.manifestTransactions = result;
    }

    public Manifest getSnapshot() {
        return savedManifest;
    }

    /**
     * Shared save flow. It returns an empty string when there are no items or no service manager,
     * and the same empty string for error codes -15 and -25. Any other non-zero code comes back as
     * text containing it. On success it returns the filled manifest. The parameters shadow the
     * fields, but listTransactions and getTotal still read this draft's own maps.
     */
    protected Object submit(AccountBookAgent agent, Manifest manifest, double eraseAmount, List<Payment> payments, long requestId, String orderCode, ManifestSubmitter submitter) {
        List<Manifest.ManifestTransaction> transactions = listTransactions();

        if (transactions.isEmpty()) {
            return "";
        }

        // Runs on every call that gets past the item check, so a repeated submit appends the
        // remark again.
        if (!TextUtils.isEmpty(appendedRemark)) {
            manifest.setManifestRemark(manifest.manifestRemark + appendedRemark);
        }

        if (!TextUtils.isEmpty(plateNumber)) {
            manifest.setPlateNumber(plateNumber);
        }

        Manifest.ManifestTransaction[] result = new Manifest.ManifestTransaction[transactions.size()];
        transactions.toArray(result);

        // The discount is what the submitter receives in its totalAmount parameter.
        double discount = manifest.getDiscount();
        String contactUUID = getContactUUID();

        int error = 0;

        String token = "";
        String bookId = "";
        try {
            agent.lockWrite();

            ServiceManager serviceManager = agent.getCurrentServiceManager();
            if (serviceManager == null) {
                return "";
            }

            ManifestService manifestService = serviceManager.getManifestService();

            // The operator starts as the first item's operator id. If that id is empty or belongs
            // to the current member, the member's display name is used. Otherwise the permission
            // service looks up another member's name, and the id text stays when no member is
            // found.
            String operator = "";
            if (result.length > 0) {
                operator = String.valueOf(result[0].getOperatorID());
            }
            manifest.setOperator(operator);

            // Token and book id are captured under the lock for the desk status call made after it
            // is released.
            BookMember member = agent.getCurrentMember();
            token = agent.getUserInfo().getToken();
            bookId = agent.getCurrentBookId();
            if (null != member) {
                if (TextUtils.isEmpty(operator) || operator.equals(member.getUserId())) {
                    manifest.setOperator(member.getDisplayName());
                } else {
                    BookMember staff = serviceManager.getPermissionService().findMember(operator);
                    if (staff != null) {
                        manifest.setOperator(staff.getDisplayName());
                    }
                }
            }

            error = submitter.submit(manifestService, manifest, result, discount, eraseAmount, contactUUID, payments, requestId);

            if (error == -15) {
                return "";
            } else if (error == -25) {
                return "";
            } else if (error == 0) {
                // Only on success is the manifest filled with the items, total, erase amount and a
                // payments array.
                manifest.setManifestTransactions(result);
                manifest.setAmount(getTotal());
                manifest.setEraseAmount(eraseAmount);

                manifest.payments = payments.toArray(new Payment[payments.size()]);
            } else {
                return "" + error + "";
            }

        } finally {
            agent.unlockWrite();
        }

        // Runs after the write lock is released, only for the third-party strategy, a non-zero
        // server source type and a positive request id.
        if (submitter instanceof ThirdPartyManifestSubmitter && ServerConfig.getSourceType() != 0) {
            if (requestId > 0) {
                SmallShopApi smallShopApi = new SmallShopApi();
                smallShopApi.updateDeskStatus(token, bookId, requestId, "", 0L);
            }
        }

        return manifest;
    }

    /**
     * Types 0 and 5 keep the contact as seller; all other types keep it as buyer.
     */
    public String getContactUUID() {
        int type = manifest.getType();
        return type == 0 || type == 5 ?
                manifest.getSellerUUID() : manifest.getBuyerUUID();
    }

    /**
     * Same scheme as buildKey built from the transaction's own fields. When asked, a non-empty
     * property is added, so the same SKU with different properties gives two entries. Sorts the
     * transaction's SKU UUID array in place.
     */
    public String transactionKey(Manifest.ManifestTransaction transaction, boolean containsProperty) {
        String key = transaction.getProductUUID() + transaction.getProductUnitUUID();
        String[] skuUUIDs = transaction.getSkuUUIDs();
        if (null != skuUUIDs) {
            Arrays.sort(skuUUIDs);
            for (String skuUUID : skuUUIDs) {
                key += skuUUID;
            }
        }
        if (containsProperty && !TextUtils.isEmpty(transaction.property)) {
            key += transaction.property;
        }
        return key;
    }

    /**
     * Builds counting rows for one inventory detail. A product without SKU values gives a single
     * row with the overall count and average cost. Otherwise one row is made per SKU combination,
     * rows are added for stock recorded without SKU UUIDs, and each combination row is then given
     * its matching stock.
     */
    public List<CountingTransaction> countingTransactionsFor(InventoryDetail source) {
        List<CountingTransaction> result = new ArrayList<>();

        SKUInventory[] inventories = source.getSkuInventories();
        String skuUUID = source.getProductSKUUUID();

        Map<String, List<SKUValue>> map = null;

        try {
            agent.lockRead();
            ServiceManager serviceManager = agent.getCurrentServiceManager();
            if (serviceManager == null) {
                return result;
            }
            SKUService skuService = serviceManager.getSkuService();

            SKUValue[] skuValues = skuService.findGoodsSku(skuUUID).getSkuValues();
            if (null != skuValues) {
                map = new HashMap<>();

                for (SKUValue value : skuValues) {
                    if (!map.containsKey(value.getSkuType())) {
                        List<SKUValue> list = new ArrayList<>();
                        list.add(value);
                        map.put(value.getSkuType(), list);
                    } else {
                        map.get(value.getSkuType()).add(value);
                    }
                }
            }
        } finally {
            agent.unlockRead();
        }

        // Template row holding product, unit and warehouse fields; every generated row is a clone
        // of it.
        CountingTransaction sample = new CountingTransaction();
        sample.productUUID = source.getProductUUID();
        sample.productName = source.getProductName();
        sample.productCategory = source.getProductCategory();
        sample.productCategoryUUID = source.getProductCategoryUUID();
        sample.productUnit = source.getProductUnit();
        sample.unitUUID = source.getProductUnitUUID();
        sample.unitDigits = source.getUnitDigitCount();
        sample.productImageName = source.getProductImageName();
        sample.warehouseID = manifest.sourceWarehouseID;

        if (null == map || map.isEmpty()) {
            sample.productCountBefore = source.currentTotalCount;
            sample.averagePriceBefore = source.getAverageCostPrice();
            result.add(sample);
            return result;
        }

        List<String> types = new ArrayList<>();
        types.addAll(map.keySet());

        int count = 1;
        for (String key : types) {
            List<SKUValue> values = map.get(key);
            count *= values.size();
        }

        int dimension = types.size();
        int ratio = 1;

        for (int i = 0; i < dimension; i++) {
            String skuType = types.get(i);
            List<SKUValue> values = map.get(skuType);
            int repetition = values.size();

            // Same mixed-radix enumeration as skuKeysOf. Later passes add value names onto the
            // same row's productSkuValue after a separator, building a label such as first value,
            // separator, second value.
            for (int j = 0; j < count; j++) {
                CountingTransaction instance;
                if (i == 0) {
                    instance = sample.clone();
                    instance.productSKUUUIDs = new String[dimension];
                    result.add(instance);
                } else {
                    instance = result.get(j);
                    instance.productSkuValue += "";
                }

                int index = (i * dimension + j) / ratio % repetition;
                SKUValue skuValue = values.get(index);
                instance.productSKUUUIDs[dimension - i - 1] = skuValue.getSkuValueUUID();
                instance.productSkuValue += skuValue.getSkuValue();
            }

            ratio *= repetition;
        }

        // Only inventory entries without SKU UUIDs and with non-zero stock become extra rows.
        for (SKUInventory inventory : inventories) {
            if (inventory.skuUUIDs.length != 0 || inventory.currentTotalCount == 0) {
                continue;
            }
            CountingTransaction countingTransaction = sample.clone();
            countingTransaction.productCountBefore = inventory.currentTotalCount;
            countingTransaction.averagePriceBefore = inventory.getAverageCostPrice();
            result.add(countingTransaction);
        }

        // Rows with an empty label, the template clone and the no-SKU rows, are skipped. The rest
        // take count and cost from the inventory whose sorted UUID array is equal; both arrays are
        // sorted in place.
        for (CountingTransaction transaction : result) {
            if (TextUtils.isEmpty(transaction.productSkuValue)) {
                continue;
            }
            for (SKUInventory inventory : inventories) {
                Arrays.sort(transaction.productSKUUUIDs);
                Arrays.sort(inventory.skuUUIDs);
                if (Arrays.deepEquals(transaction.productSKUUUIDs, inventory.skuUUIDs)) {
                    transaction.productCountBefore = inventory.currentTotalCount;
                    transaction.averagePriceBefore = inventory.getAverageCostPrice();
                }
            }
        }

        return result;
    }

    /**
     * Builds counting rows for a product. With no selected SKU values it makes one overall row and
     * adds a row for each warehouse SKU inventory with stock. With selected values it makes one
     * row per combination and fills in known stock. inventoryDetail may be null.
     */
    public List<CountingTransaction> buildCountingTransactions(Product product, HashMap<String, List<SKUValue>> map, InventoryDetail
            inventoryDetail) {
        List<CountingTransaction> result = new ArrayList<>();
        // All combinations of the product's SKU group; this local hides the cache field of the
        // same name.
        HashSet<String> skuKeys = skuKeysOf(product);

        if (map == null || map.isEmpty()) {
            CountingTransaction countingTransaction = new CountingTransaction();
            countingTransaction.setProduct(product);
            countingTransaction.warehouseID = manifest.sourceWarehouseID;
            if (null != inventoryDetail) {
                countingTransaction.productCountBefore = inventoryDetail.currentTotalCount;
                countingTransaction.averagePriceBefore = inventoryDetail.getAverageCostPrice();
            }
            result.add(countingTransaction);

            // Products whose SKU group yields no combinations get only the overall row.
            if (skuKeys.isEmpty()) {
                return result;
            }

            try {
                agent.lockRead();
                ServiceManager serviceManager = agent.getCurrentServiceManager();
                // Stock is read fresh for the draft's source warehouse, not taken from
                // inventoryDetail.
                InventoryDetail warehouseInventoryDetail = serviceManager.getFinanceCalculateService()
                        .getSingleProductInventoryInfo(product.uuid, product.unitUUID, manifest.sourceWarehouseID);
                SKUInventory[] skuInventories = warehouseInventoryDetail.getSkuInventories();

                SKUService skuService = serviceManager.getSkuService();
                if (skuService != null) {
                    for (SKUInventory skuInventory : skuInventories) {
                        // Entries with zero stock or no SKU UUID are skipped.
                        if (skuInventory.currentTotalCount == 0.0 || TextUtils.isEmpty(skuInventory.getProductSKUUUID())) {
                            continue;
                        }

                        // Rebuilds each inventory's value label and UUID array from the SKU
                        // service before copying them into the row; with no values the inventory
                        // keeps its existing arrays.
                        SKUValue[] skuValues = skuService.findGoodsSku(skuInventory.getProductSKUUUID()).getSkuValues();
                        if (skuValues.length > 0) {
                            String skuTags = "";
                            String[] skuUUIDs = new String[skuValues.length];
                            for (int i = 0; i < skuValues.length; i++) {
                                skuTags += "" + skuValues[i].getSkuValue();
                                skuUUIDs[i] = skuValues[i].getSkuValueUUID();
                            }
                            skuInventory.setProductSkuValue(skuTags.substring(1));
                            skuInventory.skuUUIDs = skuUUIDs;
                        }

                        CountingTransaction transaction = new CountingTransaction();
                        transaction.setProduct(product);
                        transaction.warehouseID = manifest.sourceWarehouseID;

                        transaction.productSKUUUIDs = skuInventory.skuUUIDs;
                        transaction.productSkuValue = skuInventory.getProductSkuValue();
                        transaction.productCountBefore = skuInventory.currentTotalCount;
                        transaction.averagePriceBefore = skuInventory.getAverageCostPrice();

                        result.add(transaction);
                    }
                }
            } finally {
                agent.unlockRead();
            }
            return result;
        }

        List<String> types = new ArrayList<>();
        types.addAll(map.keySet());

        int count = 1;
        for (String key : types) {
            List<SKUValue> values = map.get(key);
            count *= values.size();
        }

        int dimension = types.size();
        int ratio = 1;

        for (int i = 0; i < dimension; i++) {
            String skuType = types.get(i);
            List<SKUValue> values = map.get(skuType);
            int repetition = values.size();

            // Same mixed-radix enumeration as skuKeysOf, writing UUIDs from the last slot
            // backwards and adding value names onto the label.
            for (int j = 0; j < count; j++) {
                CountingTransaction instance;
                if (i == 0) {
                    instance = new CountingTransaction();
                    instance.setProduct(product);
                    instance.productSKUUUIDs = new String[dimension];
                    instance.warehouseID = manifest.sourceWarehouseID;
                    result.add(instance);
                } else {
                    instance = result.get(j);
                    instance.productSkuValue += "";
                }

                int index = (i * dimension + j) / ratio % repetition;
                SKUValue skuValue = values.get(index);
                instance.productSkuValue += skuValue.getSkuValue();
                instance.productSKUUUIDs[dimension - 1 - i] = skuValue.getSkuValueUUID();
            }

            ratio *= repetition;
        }

        // Without an inventory detail the generated rows keep their default stock values.
        if (inventoryDetail == null) {
            return result;
        }

        Map<String, SKUInventory> inventoryMap = inventoryByKey(inventoryDetail);

        // 计算分组已有记录的成本价和库存量
        for (CountingTransaction transaction : result) {
            String key = countingKey(transaction);
            SKUInventory inventory = inventoryMap.get(key);
            if (null != inventory) {
                transaction.productCountBefore = inventory.currentTotalCount;
                transaction.averagePriceBefore = inventory.getAverageCostPrice();
            }
        }

        // 用库存量不为零的记录填充分组记录
        for (String key : inventoryMap.keySet()) {
            if (skuKeys.size() == 0) {
                return result;
            }
            if (skuKeys.contains(key)) {
                continue;
            }
            SKUInventory inventory = inventoryMap.get(key);
            if (inventory.currentTotalCount == 0) {
                continue;
            }
            CountingTransaction countingTransaction = new CountingTransaction();
            countingTransaction.setProduct(product);
            countingTransaction.warehouseID = manifest.sourceWarehouseID;
            countingTransaction.productCountBefore = inventory.currentTotalCount;
            countingTransaction.averagePriceBefore = inventory.getAverageCostPrice();
            countingTransaction.productSkuValue = inventory.getProductSkuValue();
            countingTransaction.productSKUUUIDs = inventory.skuUUIDs;
            result.add(countingTransaction);
        }

        return result;
    }

    /**
     * Builds candidate line items for a product, one per SKU combination when map has values,
     * otherwise one plain row. Existing draft entries with the same key lend their price, count
     * and discount, so a reopened picker shows what was already entered.
     */
    public List<Manifest.ManifestTransaction> buildTransactions(Product product, HashMap<String, List<SKUValue>> map, String property) {
        List<Manifest.ManifestTransaction> result = new ArrayList<>();
        if (map == null || map.isEmpty()) {
            Manifest.ManifestTransaction sample = new Manifest.ManifestTransaction();
            sample.property = property;
            sample.setProduct(product);
            sample.setProductDiscount(1.0);
            sample.warehouseID = manifest.sourceWarehouseID;
            // The sell price is the default. Type 0 uses the last purchase price, and type 1 also
            // carries the product's bom.
            sample.setProductPrice(product.getSellPrice());

            int manifestType = manifest.getType();
            if (manifestType == 0) {
                sample.setProductPrice(product.getLastPurchasePrice());

            } else if (manifestType == 1) {
                sample.bom = product.bom;
            }
            result.add(sample);

            // Type 9 replaces the plain row with one row per product item, with that item's unit
            // and the price scaled by its ratio. Example: price 10 and ratio 12 give 120. With no
            // product items the result is empty.
            if (manifestType == 9) {
                result.clear();
                if (product.productItems != null) {
                    for (ProductItem item : product.productItems) {
                        Manifest.ManifestTransaction instance = sample.clone();
                        instance.setProductUnit(item.unitName);
                        instance.setProductUnitUUID(item.unitUUID);
                        instance.setProductPrice(instance.getProductPrice() * item.ratio);
                        result.add(instance);
                    }
                }
            }

        } else {
            List<String> types = new ArrayList<>();
            types.addAll(map.keySet());

            int count = 1;
            for (String key : types) {
                List<SKUValue> values = map.get(key);
                count *= values.size();
            }

            int dimension = types.size();
            int ratio = 1;

            // Same mixed-radix enumeration as skuKeysOf, filling both the SKUValue and UUID arrays
            // from the last slot backwards. In this branch type 1 does not receive a bom.
            for (int i = 0; i < dimension; i++) {
                String skuType = types.get(i);
                List<SKUValue> values = map.get(skuType);
                int repetition = values.size();

                for (int j = 0; j < count; j++) {
                    Manifest.ManifestTransaction instance;
                    if (i == 0) {
                        instance = new Manifest.ManifestTransaction();
                        instance.property = property;
                        instance.setProduct(product);
                        instance.setProductDiscount(1.0);
                        instance.warehouseID = manifest.sourceWarehouseID;
                        if (manifest.getType() == 0) {
                            instance.setProductPrice(product.getLastPurchasePrice());
                        } else {
                            instance.setProductPrice(product.getSellPrice());
                        }
                        instance.setSkuValues(new SKUValue[dimension]);
                        instance.setSkuUUIDs(new String[dimension]);
                        result.add(instance);
                    } else {
                        instance = result.get(j);
                    }
                    int index = (i * dimension + j) / ratio % repetition;
                    SKUValue skuValue = values.get(index);
                    instance.getSkuValues()[dimension - 1 - i] = skuValue;
                    instance.getSkuUUIDs()[dimension - 1 - i] = skuValue.getSkuValueUUID();
                }

                ratio *= repetition;
            }
        }

        // keyOf sorts each row's SKU UUID array before the lookup.
        for (Manifest.ManifestTransaction transaction : result) {
            String key = keyOf(transaction);
            Manifest.ManifestTransaction record = transactions.get(key);
            if (record != null) {
                transaction.setProductPrice(record.getProductPrice());
                transaction.setProductCount(record.getProductCount());
                transaction.setProductDiscount(record.getProductDiscount());
            }
        }

        return result;
    }

    /**
     * Maps transaction keys to formatted inventory counts by matching sorted SKU value names. The
     * first transaction's SKU value count sets how many parts an inventory entry must have.
     * Returns an empty map when either input is empty.
     */
    public Map<String, String> mapInventoryToTransactions(InventoryDetail inventoryDetail, List<Manifest.ManifestTransaction> transactions) {
        Map<String, String> result = new HashMap<>();
        SKUInventory[] skuInventories = inventoryDetail.getSkuInventories();
        if (skuInventories == null || skuInventories.length == 0) {
            return result;
        }
        if (transactions == null || transactions.size() == 0) {
            return result;
        }

        Manifest.ManifestTransaction transaction = transactions.get(0);
        SKUValue[] skuValues = transaction.getSkuValues();

        Map<String, String> sourceMap = mapInventoryByValue(skuInventories, skuValues.length, inventoryDetail.getUnitDigitCount());
        Map<String, String> targetMap = valueMapByKey(transactions);

        Set<String> sourceKeys = sourceMap.keySet();
        Set<String> targetKeys = targetMap.keySet();

        Set<String> intersection = new HashSet<>();
        intersection.addAll(sourceKeys);
        intersection.retainAll(targetKeys);

        for (String skuValue : intersection) {
            result.put(targetMap.get(skuValue), sourceMap.get(skuValue));
        }

        return result;
    }

    /**
     * Only type-1 manifests with product items return prices, keyed the same way as buildKey for
     * the item's SKU UUIDs.
     */
    public Map<String, Double> itemPriceByKey(Product product) {
        Map<String, Double> result = new HashMap<>();

        ProductItem[] productItems = product.productItems;
        if (manifest.getType() != 1 || productItems == null || productItems.length == 0) {
            return result;
        }

        for (ProductItem productItem : productItems) {
            String key = buildSkuKey(product, productItem.skuUUIDs);
            result.put(key, productItem.itemPrice);
        }

        return result;
    }

    /**
     * Values above 1 or below 0 are replaced with 1.0; for example 1.2 becomes 1.0 and 0.85 is
     * kept. resetTotal runs first, so the erase amount is zeroed before the check below.
     */
    public void setDiscount(double discount) {
        resetTotal();
        if (discount > 1 || discount < 0) {
            manifest.setDiscount(1.0);
        } else {
            manifest.setDiscount(discount);
        }
        if (eraseAmount >= 0.001) {
            eraseFraction();
        }
    }

    public void setDate(long date) {
        manifest.setDateInSecond(date);
    }

    /**
     * Contacts must not be null. Its UUID and name go to the seller side for types 0 and 5,
     * otherwise to the buyer side.
     */
    public void setContacts(Contacts contacts) {
        this.contacts = contacts;
        int type = manifest.getType();
        if (type == 0 || type == 5) {
            manifest.setSellerUUID(this.contacts.getUuid());
            manifest.setSellerName(this.contacts.getName());
        } else {
            manifest.setBuyerUUID(this.contacts.getUuid());
            manifest.setBuyerName(this.contacts.getName());
        }
    }

    /**
     * Removes the row stored under the transaction's countingKey, if any.
     */
    public void removeCounting(CountingTransaction transaction) {
        String key = countingKey(transaction);
        countingTransactions.remove(key);
    }

    /**
     * Upserts by key; a count of zero or less deletes the existing entry with that key instead.
     */
    public void addTransaction(@NonNull Manifest.ManifestTransaction transaction) {
        String key = keyOf(transaction);
        double productCount = transaction.getProductCount();
        if (productCount > 0) {
            putTransaction(key, transaction);
        } else {
            removeByKey(key);
        }
    }

    /**
     * Fills each source transaction before adding it. Items whose productDomain equals the literal
     * get a bom lookup. Other items with a SKU UUID get their SKU values and UUID array, so keyOf
     * tells the combinations apart. Runs entirely under the read lock and returns early with no
     * service manager.
     */
    @WorkerThread
    public void loadSkuValues(@NonNull Manifest manifest) {
        try {
            agent.lockRead();
            ServiceManager serviceManager = agent.getCurrentServiceManager();
            if (serviceManager == null) {
                return;
            }
            SKUService skuService = serviceManager.getSkuService();
            ProductService productService = serviceManager.getProductService();

            List<Manifest.ManifestTransaction> transactions = Arrays.asList(manifest.getManifestTransactions());
            for (Manifest.ManifestTransaction transaction : transactions) {
                String productSkuUuid = transaction.getProductSKUUUID();
                if ("".equals(transaction.productDomain)) {
                    transaction.bom = productService.findBomByProductId(transaction.productUUID, transaction.productUnitUUID, productSkuUuid);
                } else if (!TextUtils.isEmpty(productSkuUuid)) {
                    SKUValue[] skuValues = skuService.findGoodsSku(productSkuUuid).getSkuValues();
                    if (skuValues != null) {
                        transaction.setSkuValues(skuValues);
                        String[] skuUUIDs = new String[skuValues.length];
                        for (int i = 0; i < skuValues.length; i++) {
                            SKUValue skuValue = skuValues[i];
                            skuUUIDs[i] = skuValue.getSkuValueUUID();
                        }
                        transaction.setSkuUUIDs(skuUUIDs);
                    }
                }
            }

            // Goes through addTransactions, so items with a count of zero or less are not loaded.
            addTransactions(transactions);

        } finally {
            agent.unlockRead();
        }
    }

    /**
     * Marks the manifest paid, except for two specific payment UUIDs that clear the flag. It sets
     * a display name chosen by payment UUID and merges the payment into an equal existing one by
     * adding amounts. It then rebuilds the pay-method text from every payment's name.
     */
    public void addPayment(Payment payment) {

        String paymentUUID = payment.paymentUUID;
        manifest.setHasManifestPayed(true);

        switch (paymentUUID) {
            case "FA6313F9-C0F3-4D3A-B55B-FCB8167C6FB8":
                manifest.setHasManifestPayed(false);
                payment.paymentName = "";
                break;
            case "551C25F2-8DC2-44F1-89ED-852BF7DB8A6C":
                payment.paymentName = "";
                manifest.setHasManifestPayed(false);
                break;
            case "27F795B4-3BC2-40F8-990A-5A34497AF08B":
            case "0EA03B3C-0889-11E7-9041-F5787E85AE31":
                payment.paymentName = "";
                break;
            case "F9B8AFCD-4C24-42DE-83AD-1A80964B1EC7":
            case "C42EC79A-30CE-11E6-95F3-DF75CF7438C4":
            case "F1FAF402-2FEA-11E7-906A-1FB504DB3698":
                payment.paymentName = "";
                break;
            case "E597DF08-701F-11E6-B96D-C556B6A5C1D5":
            case "F96FF930-2FEA-11E7-906A-1FB504DB3698":
                payment.paymentName = "";
                break;
            case "E064DDCC-E13A-4D27-8B31-61E6DA3B00DA":
                payment.paymentName = "";
                break;
            default:
                if (TextUtils.isEmpty(payment.paymentName)) {
                    payment.paymentName = "";
                }
        }

        // indexOf relies on Payment.equals. On a match only the amount is added to the stored
        // payment, and the passed object is not kept.
        int i = payments.indexOf(payment);

        if (i == -1) {
            payments.add(payment);
        } else {
            Payment orig = payments.get(i);
            orig.amount += payment.amount;
        }

        String paymentString = "";

        for (Payment p : payments) {
            if (StringUtils.isNotEmpty(paymentString)) {
                paymentString += "";
            }
            paymentString += p.paymentName;
        }

        manifest.setManifestPayMethod(paymentString);
    }

    public void setId(String manifestID) {
        manifest.setId(manifestID);
    }

    public void setThirdPart(String orderId, int type) {
        manifest.thirdPartOrderId = orderId;
        manifest.thirdPartType = type;
    }

    /**
     * Removes every item whose key contains scm followed by color anywhere, so it can match
     * several products.
     */
    public void removeMatching(String scm, String color) {
        List<String> keys = new ArrayList<>(transactions.keySet());
        String skuHash = scm + color;
        for (String key : keys) {
            if (key.contains(skuHash)) {
                removeByKey(key);
            }
        }
    }

    public void addTransactions(List<Manifest.ManifestTransaction> transactions) {
        addTransactions(transactions, false);
    }

    /**
     * Items with a count of zero or less are skipped, not removed as in addTransaction. With
     * needReplace the entry is stored directly and the operator id is not stamped.
     */
    public void addTransactions(List<Manifest.ManifestTransaction> transactions, boolean needReplace) {
        if (transactions != null) {
            for (Manifest.ManifestTransaction transaction : transactions) {
                double productCount = transaction.getProductCount();
                if (productCount > 0) {
                    String key = keyOf(transaction);
                    if (needReplace) {
                        this.transactions.put(key, transaction);
                        invalidateCaches();
                    } else {
                        putTransaction(key, transaction);
                    }
                }
            }
        }
    }

    public void setSelected(Manifest.ManifestTransaction[] transactions) {
        selectedTransactions = transactions;
    }

    /**
     * Saves the counting rows as a stock count (action 0) or a waste record (action 1); any other
     * action gives -1 and false. It returns false with no rows or no service manager, and true
     * only on code 0. parseInt needs a numeric user id.
     */
    public boolean submitCounting(int action) {
        List<CountingTransaction> countingTransactions = listCountingTransactions();

        if (countingTransactions.isEmpty()) {
            return false;
        }

        CountingTransaction[] result = new CountingTransaction[countingTransactions.size()];
        countingTransactions.toArray(result);

        String manifestID = resolveId();
        long date = manifest.getDateInSecond();
        String remark = manifest.getManifestRemark();
        long warehouseID = manifest.sourceWarehouseID;

        try {
            agent.lockWrite();

            ServiceManager serviceManager = agent.getCurrentServiceManager();
            if (serviceManager != null) {

                ManifestService manifestService = serviceManager.getManifestService();
                int error = 0;
                String userId = "";
                if (null != agent) {
                    BookMember member = agent.getCurrentMember();
                    if (null != member) {
                        userId = member.getUserId();
                    } else {
                        userId = agent.getUserInfo().getUserId();
                    }
                }
                switch (action) {
                    case 0:
                        error = manifestService.countingManifest2(manifestID, date, warehouseID, result, remark, Integer.parseInt(userId));
                        break;
                    case 1:
                        error = manifestService.countProductWaste(manifestID, date, warehouseID, result, remark, Integer.parseInt(userId));
                        break;
                    default:
                        error = -1;
                        break;
                }

                return error == 0;
            }

            return false;
        } finally {
            agent.unlockWrite();
        }
    }

    /**
     * Rebuilds the cache from every item's product UUID paired with each of its SKU UUIDs when it
     * is null. Then it checks whether this product and value pair is among them.
     */
    public boolean hasSku(@NonNull Product product, SKUValue value) {
        if (skuKeys == null) {
            skuKeys = new HashSet<>();
            for (Manifest.ManifestTransaction transaction : transactions.values()) {
                String productUUID = transaction.getProductUUID();
                String[] skuUUIDs = transaction.getSkuUUIDs();
                for (String skuUUID : skuUUIDs) {
                    String key = productUUID + skuUUID;
                    skuKeys.add(key);
                }
            }
        }
        String key = product.getUuid() + value.getSkuValueUUID();
        return skuKeys.contains(key);
    }

    /**
     * 拆卸组装。
     *
     * @param isAssemble 组装或拆卸
     * @return true 单据保存成功。false 保存失败。
     */
    public boolean submitUpdate(boolean isAssemble) {
        List<Manifest.ManifestTransaction> transactions = listTransactions();

        if (transactions.isEmpty()) {
            return false;
        }

        Manifest.ManifestTransaction[] result = new Manifest.ManifestTransaction[transactions.size()];
        transactions.toArray(result);

        String id = manifest.getId();
        String remark = manifest.getManifestRemark();
        long warehouseId = manifest.sourceWarehouseID;
        BookMember member = agent.getCurrentMember();
        long memberId = Long.parseLong(member != null ? member.getUserId() : agent.getUserInfo().getUserId());

        try {
            agent.lockWrite();

            ServiceManager serviceManager = agent.getCurrentServiceManager();
            if (serviceManager != null) {

                ManifestService manifestService = serviceManager.getManifestService();
                int error;

                if (isAssemble) {
                    error = manifestService.assemblingManifest2(id, memberId, result, warehouseId, remark);

                } else {
                    error = manifestService.dismountManifest(id, warehouseId, result, memberId, remark);
                }

                return error == 0;
            }

            return false;
        } finally {
            agent.unlockWrite();
        }
    }

    /**
     * 按位数计算抹零金额。
     */
    public double fractionDigits(int digitCount) {
        // Zeroed first because getBalance subtracts the current erase amount.
        this.eraseAmount = 0;
        double balance = getBalance();
        for (int i = 0; i < digitCount; i++) {
            balance /= 10;
        }
        eraseAmount = balance - (int) balance;
        for (int i = 0; i < digitCount; i++) {
            eraseAmount *= 10;
        }
        return eraseAmount;
    }

    /**
     * Creates a contact holding only the UUID when none has been set.
     */
    public Contacts getContacts() {
        if (contacts == null) {
            contacts = new Contacts();
            contacts.setUuid(getContactUUID());
        }
        return contacts;
    }

    /**
     * Same scheme as buildKey applied to a counting row; sorts its UUID array in place.
     */
    public String countingKey(CountingTransaction transaction) {
        String key = transaction.productUUID + transaction.unitUUID;
        String[] skuUUIDs = transaction.productSKUUUIDs;
        if (skuUUIDs != null) {
            Arrays.sort(skuUUIDs);
            for (String skuUUID : skuUUIDs) {
                key += skuUUID;
            }
        }
        return key;
    }

    public void setEraseAmount(double eraseAmount) {
        this.eraseAmount = eraseAmount;
    }

    public void setSourceWarehouse(long warehouseID) {
        manifest.sourceWarehouseID = warehouseID;
    }

    public void removeTransaction(Manifest.ManifestTransaction transaction) {
        String key = keyOf(transaction);
        removeByKey(key);
    }

    /**
     * Replaces the header without touching the item maps or caches.
     */
    public void setManifest(Manifest manifest) {
        this.manifest = manifest;
    }

    /**
     * Writes the UUID to the side the type uses. getContacts creates a contact first if needed,
     * then one with a different UUID is dropped so the next getContacts rebuilds it.
     */
    public void setContactUUID(String contactUUID) {
        int type = manifest.getType();
        if (type == 5 || type == 0) {
            manifest.setSellerUUID(contactUUID);
        } else {
            manifest.setBuyerUUID(contactUUID);
        }

        if (!contactUUID.equals(getContacts().getUuid())) {
            contacts = null;
        }
    }

    /**
     * Rows with the same countingKey replace earlier ones.
     */
    public void addCounting(@NonNull List<CountingTransaction> transactions) {
        for (CountingTransaction transaction : transactions) {
            String key = countingKey(transaction);
            countingTransactions.put(key, transaction);
        }
    }

    public String keyOf(Manifest.ManifestTransaction transaction) {
        return transactionKey(transaction, true);
    }

    /**
     * Removes payments whose code starts with the literal prefix; sumCashPayments counts the same
     * ones.
     */
    public void clearPayments() {
        for (Iterator<Payment> it = payments.iterator(); it.hasNext(); ) {
            Payment payment = it.next();
            if (payment.paymentCode.startsWith("")) {
                it.remove();
            }
        }
    }

    /**
     * With one ARAP the given amount is its real pay amount. With several, each is paid its own
     * full ARAP amount and the argument is not used.
     */
    public void setRealPayAmount(double amount) {
        if (araps != null) {
            if (araps.length == 1) {
                araps[0].setManifestRealPayAmount(amount);
            } else if (araps.length > 1) {
                // 支付金额调整
                for (ManifestARAP araP : araps) {
                    araP.setManifestRealPayAmount(araP.manifestARAPAmount);
                }
            }
        }
    }

    public void setTargetWarehouse(long warehouseID) {
        manifest.targetWarehouseID = warehouseID;
    }

    /**
     * Replaces all payments with one of the given UUID; addPayment sets its name, the paid flag
     * and the pay-method text.
     */
    public void setSinglePayment(String paymentUUID) {
        payments.clear();
        Payment payment = new Payment();
        payment.paymentUUID = paymentUUID;
        addPayment(payment);
    }

    public void setFees(List<Fee> fees) {
        this.fees = fees;
    }

    @Override
    public Object clone() {
        return deepCopy();
    }

    public List<Payment> getPayments() {
        return payments;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public void removePaymentsByUUID(String paymentUUID) {
        Iterator<Payment> iterator = payments.iterator();
        while (iterator.hasNext()) {
            Payment next = iterator.next();
            if (next.paymentUUID.equals(paymentUUID)) {
                iterator.remove();
            }
        }
    }

    /**
     * Each item goes through addTransaction, so only items with a count of zero or less are
     * removed; the others are stored or replaced.
     */
    public void removeTransactions(List<Manifest.ManifestTransaction> transactions) {
        for (Manifest.ManifestTransaction transaction : transactions) {
            addTransaction(transaction);
        }
    }

    /**
     * With ARAP records the id joins their manifest ids. Otherwise it is the header id, generated
     * and stored on the header when empty.
     */
    public String resolveId() {
        String manifestId;
        if (araps != null && araps.length > 0) {
            String arapId = "";
            for (ManifestARAP arap : araps) {
                arapId += "" + arap.getManifestID();
            }
            manifestId = arapId.substring(1);
        } else {
            manifestId = manifest.getId();
            if (TextUtils.isEmpty(manifestId)) {
                manifestId = generateId(manifest.getType());
                manifest.setId(manifestId);
            }
        }
        return manifestId;
    }

    /**
     * Overwrites the remark with the order code followed by the plate number when one is set.
     */
    public void appendRemark(String orderCode) {
        String plateNumber = getPlateNumber();
        StringBuilder remark = new StringBuilder();
        remark.append(orderCode);
        if (!TextUtils.isEmpty(plateNumber)) {
            remark.append("").append(plateNumber);
        }
        manifest.setManifestRemark(remark.toString());
    }

    public void removeTransactions2(List<Manifest.ManifestTransaction> transactions) {
        for (Manifest.ManifestTransaction transaction : transactions) {
            removeTransaction(transaction);
        }
    }

    public int getType() {
        return manifest.getType();
    }

    public void setAppendedRemark(String remark) {
        this.appendedRemark = remark;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }

    public boolean isAlternate() {
        return alternateSubmit;
    }

    public double getDiscount() {
        return manifest.getDiscount();
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public long getDate() {
        return manifest.getDateInSecond();
    }

    /**
     * Type 8 removes matching counting rows only. Other types remove matching items through
     * removeByKey, which also resets the caches.
     */
    public void removeContaining(String containing) {
        if (manifest.getType() == 8) {
            List<String> keys = new ArrayList<>(countingTransactions.keySet());
            for (String key : keys) {
                if (key.contains(containing)) {
                    countingTransactions.remove(key);
                }
            }
        } else {
            List<String> keys = new ArrayList<>(transactions.keySet());
            for (String key : keys) {
                if (key.contains(containing)) {
                    removeByKey(key);
                }
            }
        }
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public long getSourceWarehouse() {
        return manifest.sourceWarehouseID;
    }

    public long getTargetWarehouse() {
        return manifest != null ? manifest.targetWarehouseID : -1;
    }

    public String getRemark() {
        return manifest.getManifestRemark();
    }

    /**
     * Copy in insertion order; changing the list does not change the draft.
     */
    public List<Manifest.ManifestTransaction> listTransactions() {
        List<Manifest.ManifestTransaction> result = new ArrayList<>();
        result.addAll(transactions.values());
        return result;
    }

    public List<CountingTransaction> listCountingTransactions() {
        List<CountingTransaction> result = new ArrayList<>();
        result.addAll(countingTransactions.values());
        return result;
    }

    /**
     * Sums count × price × item discount and rounds half up to 2 places. Example: 3 × 9.99 × 0.9 =
     * 26.973 becomes 26.97. The header discount is applied only in getBalance.
     */
    public double getTotal() {
        if (cachedTotal > 0) {
            return cachedTotal;
        }

        double total = 0;
        for (Manifest.ManifestTransaction transaction : transactions.values()) {
            double amount = transaction.getProductCount() *
                    transaction.getProductPrice() * transaction.getProductDiscount();
            total += amount;
        }

        BigDecimal decimal = new BigDecimal(total);
        total = decimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        cachedTotal = total;

        return total;
    }

    /**
     * With ARAP records the balance is the sum of their amounts. Otherwise it is total × header
     * discount + all fees − erase amount − payments. Example: 100 × 0.9 + 5 − 0.5 − 50 = 44.5.
     * Both cases are rounded half up to 2 places.
     */
    public double getBalance() {
        double balance = 0;
        if (araps != null) {
            for (ManifestARAP arap : araps) {
                balance += arap.manifestARAPAmount;
            }
        } else {
            double discount = manifest.getDiscount();
            double feeAmount = 0;
            if (fees != null) {
                for (Fee fee : fees) {
                    feeAmount += fee.amount;
                }
            }

            double feeTotal = getTotal() * discount + feeAmount;
            balance = feeTotal - eraseAmount - sumPayments();
        }
        return new BigDecimal(balance).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Adds the amounts of payments whose code starts with the literal prefix, the same test
     * clearPayments uses.
     */
    public double sumCashPayments() {
        double cash = 0;
        for (Payment payment : payments) {
            if (payment.paymentCode.startsWith("")) {
                cash += payment.amount;
            }
        }
        return cash;
    }

    public int countTransactions() {
        return transactions.values().size();
    }

    /**
     * Uses request id 0 and the list-fee strategy.
     */
    public Object submitPlain() {
        return submit(agent, manifest, eraseAmount, payments, 0, "", listFeeSubmitter);
    }

    /**
     * Needs at least one payment, otherwise returns an empty string without saving;
     * alternateSubmit picks update over insert.
     */
    @Nullable
    @WorkerThread
    public Object submitDefault() {
        if (payments.isEmpty()) {
            return "";
        }

        if (alternateSubmit) {
            return submit(agent, manifest, eraseAmount, payments, requestId, "", paymentFeeSubmitter);
        }

        return submit(agent, manifest, eraseAmount, payments, requestId, "", thirdPartSubmitter);
    }

    @Nullable
    @WorkerThread
    public Object submitZeroFee() {
        setSinglePayment("");
        return submit(agent, manifest, eraseAmount, payments, requestId, orderCode, zeroFeeSubmitter);
    }

    /**
     * Needs a request id set through setRequestId; otherwise it returns an empty string without
     * saving.
     */
    @Nullable
    @WorkerThread
    public Object submitWithFee() {
        if (requestId == -1) {
            return "";
        }
        setSinglePayment("");
        return submit(agent, manifest, eraseAmount, payments, requestId, orderCode, feeSubmitter);
    }

    public Object submitList() {
        return submit(agent, manifest, eraseAmount, payments, requestId, orderCode, transactionSubmitter);
    }

    /**
     * Settles the ARAP records for the contact. It needs a contact UUID, at least one ARAP and
     * exactly one payment, and is true only when manifestARAP2 returns 0.
     */
    public boolean payAraps() {
        String contactUUID = getContactUUID();
        if (!TextUtils.isEmpty(contactUUID) && araps != null && araps.length != 0) {
            if (payments.size() != 1) {
                return false;
            }
        } else {
            return false;
        }

        int error = 0;
        try {
            agent.lockWrite();

            ServiceManager serviceManager = agent.getCurrentServiceManager();
            if (serviceManager == null) {
                return false;
            }

            ManifestService manifestService = serviceManager.getManifestService();
            String userId = "";
            if (agent != null) {
                BookMember member = agent.getCurrentMember();
                if (member != null) {
                    userId = member.getUserId();
                } else {
                    userId = agent.getUserInfo().getUserId();
                }
            }
            Payment payment = payments.get(0);
            error = manifestService.manifestARAP2(contactUUID, payment.paymentUUID, userId, araps);
            if (error != 0) {
                return false;
            }

            return true;
        } finally {
            agent.unlockWrite();
        }
    }

    public boolean submitCountingAdd() {
        return submitCounting(0);
    }
}
