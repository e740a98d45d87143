/*
 * Moves local contacts whose normalized phone is valid onto the online member system, only for
 * chain books. onHandleIntent checks the session, chain flag and whether any contact qualifies,
 * posts a start event, runs upgradeMembers and posts a finish event. upgradeMembers syncs the
 * book, reads qualifying contacts and card balances under the read lock, then under the write lock
 * queries, creates or recharges each member and converts the local contact. It stops at the first
 * failure and returns the reason as text.
 */
package com.melvaren.lib.modservice.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.melvaren.lib.common.io.PhoneValidator
import com.melvaren.lib.common.io.StringUtils
import com.melvaren.lib.modcore.ServiceManager
import com.melvaren.lib.modcore.model.Contacts
import com.melvaren.lib.modservice.PhoneNormalizer
import com.melvaren.lib.modservice.event.ContactsUpgradeEvent
import com.melvaren.lib.modservice.api.MemberService
import com.melvaren.useragent.AccountBookAgent
import com.melvaren.useragent.UserManager
import org.greenrobot.eventbus.EventBus

/**
 * 本地会员升级为在线会员
 */
class ContactsUpgradeService : IntentService("contacts_upgrade") {

    override fun onHandleIntent(intent: Intent?) {
        val userManager = UserManager.getInstance(this)
        val userAgent = userManager.currentSession ?: return
        // Non-chain books, a missing session or no qualifying contacts exit before any event is
        // posted.
        if (!userAgent.currentBooksInfo.isChain) return
        val serviceManager = userAgent.currentServiceManager ?: return
        val contactsService = serviceManager.contactsService
        val localContacts = contactsService.getLocalContacts() ?: return
        if (localContacts.isEmpty()) return
        // 判断是否有需要升级的联系人
        val needMigration = localContacts.any { PhoneValidator.isValidPhone(PhoneNormalizer.normalize(it.phone)) }
        if (!needMigration) return
        EventBus.getDefault().post(ContactsUpgradeEvent(true, false, ""))
        val reason = upgradeMembers(userAgent, serviceManager)
        // Success is true exactly when the reason is empty, so the empty return for "no contacts
        // left after filtering" also reports success.
        EventBus.getDefault().post(ContactsUpgradeEvent(false, TextUtils.isEmpty(reason), reason))
    }

    /**
     * 升级会员
     *
     * @param userAgent 用户管理对象
     * @return 失败原因，成功时为空字符串
     */
    private fun upgradeMembers(userAgent: AccountBookAgent, serviceManager: ServiceManager): String {
        val syncResult = userAgent.syncCurrentBookAsync()
        // A negative sync result aborts before any contact is read or locked.
        if (syncResult < 0) return "会员系统升级：同步数据失败，请重试"

        // 读取本地联系人
        val contacts: Array<Contacts>?
        val valueCache: HashMap<String, Double>
        val contactsService = serviceManager.contactsService
        try {
            userAgent.lockRead()
            val localContactsTemp = contactsService.localContacts ?: return "会员系统升级：读取失败"
            // 筛选需要升级的联系人
            val needMigrationContacts = ArrayList<Contacts>()
            for (contact in localContactsTemp) {
                val phoneNormal = PhoneNormalizer.normalize(contact.phone)
                // The normalized phone is written back onto the contact, so the later query and
                // conversion use that form.
                contact.phone = phoneNormal
                if (PhoneValidator.isValidPhone(phoneNormal)) {
                    needMigrationContacts.add(contact)
                }
            }
            contacts = needMigrationContacts.toTypedArray()
            // Returning inside the try still runs the finally block, so the read lock is always
            // released.
            if (contacts.isEmpty()) return ""
            // 构造余额缓存
            val storedValueCardBalances = serviceManager.manifestService.getAllCardBalances()
            valueCache = HashMap(storedValueCardBalances.size)
            for (storedValueCardBalance in storedValueCardBalances) {
                // The balance is income minus outcome, keyed by owner UUID: income 150.0 and
                // outcome 30.5 cache 120.5.
                val value = storedValueCardBalance.incomeBalance - storedValueCardBalance.outcomeBalance
                valueCache[storedValueCardBalance.ownerUUID] = value
            }
        } finally {
            userAgent.unlockRead()
        }

        try {
            userAgent.lockWrite()
            val userInfo = userAgent.userInfo
            val token = userInfo.token
            val chainId = userAgent.currentBookId
            val memberService = MemberService()
            // Each failure returns the count of contacts not yet done, including the current one:
            // failing at index 2 of 5 reports 3.
            for ((index, contact) in contacts!!.withIndex()) {
                val uuid = contact.uuid
                // Contacts without a card balance migrate with 0.0.
                val cash = valueCache[uuid] ?: 0.0
                // 查找会员号是否存在
                var member = memberService.queryMember(token, chainId, contact.phone, "")
                val response = memberService.requestConfig
                // A query passes if the status is "success" or the code is 20101; anything else
                // aborts the whole upgrade.
                if ("success" != response.status && response.code != 20101) {
                    return "会员系统升级: ${response.message}"
                }
                // An existing member is instead recharged with the cash in hundredths, rounded
                // (120.5 becomes 12050), with "$chainId-$uuid" as the order key; a non-empty
                // result means failure.
                if (member == null) {
                    // 不存在则重新添加会员
                    val contactsTemp = contact.clone()
                    val payload = memberService.createMemberWithDeposit(token, chainId, contactsTemp, cash)
                    if (payload == null || payload is String) {
                        return "会员系统升级: 创建失败，尚有${contacts.size - index}名本地会员"
                    }
                    // A payload that is neither null nor a String is taken as the created member.
                    member = payload as Contacts
                } else if (StringUtils.isNotEmpty(memberService.rechargeMemberCard(token, chainId, member,
                                "$chainId-$uuid", Math.round(cash * 100).toInt(), 0, "本地会员升级为在线会员"))) {
                    // 已存在则将旧余额转入
                    return "会员系统升级: 余额转换失败，尚有${contacts.size - index}名本地会员"
                }

                // Any non-zero result from the local conversion aborts with its code.
                val ret = contactsService.convertContacts(contact, member, cash)
                if (ret != 0) {
                    return "会员系统升级: 会员转换失败($ret), 尚有${contacts.size - index}名本地会员"
                }
            }
            // The re-sync runs only after every contact has been converted.
            userAgent.syncCurrentBookAuto() // 升级完成后，重新同步一次获取最新联系人数据
            return ""
        } finally {
            userAgent.unlockWrite()
        }
    }

    companion object {

        /**
         * 启动服务
         *
         * @param context Context
         */
        @JvmStatic
        fun start(context: Context) {
            // The intent is queued and handled on IntentService's worker thread, so the network
            // and lock calls stay off the caller's thread.
            context.startService(Intent(context, ContactsUpgradeService::class.java))
        }
    }

}
