/*
 * Exposes contact and member operations as RxJava Observables built on BaseProvider's executeRead,
 * executeWrite and executeRequest helpers, with each chain composed through applySchedulers().
 * Every method wraps its work in Observable.create, emits from inside or after the helper
 * callback, and then completes. A ServiceException thrown directly in a create block reaches
 * subscribers as onError. Saving takes one of two paths: a remote member call whose result is then
 * mirrored into the local database, or a local-only insert. findContact splits the same way,
 * searching remotely for chain books and locally otherwise, and successful local writes call
 * notifyChange.
 */
package com.melvaren.lib.modservice.provider

import android.content.Context
import android.text.TextUtils
import com.melvaren.lib.common.io.PhoneValidator
import com.melvaren.lib.common.io.StringUtils
import com.melvaren.lib.modcore.ServiceManager
import com.melvaren.lib.modcore.model.AccountBooksInfo
import com.melvaren.lib.modcore.model.CardDiscount
import com.melvaren.lib.modcore.model.Contacts
import com.melvaren.lib.modcore.model.StoredValueCardBalance
import com.melvaren.lib.modservice.PhoneNormalizer
import com.melvaren.lib.modservice.ServiceRequester
import com.melvaren.lib.modservice.api.MemberService
import com.melvaren.lib.modservice.exception.ServiceException
import com.melvaren.useragent.UserManager
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import java.util.Arrays

/**
 * 联系人提供者
 */
class ContactsProvider(context: Context) : BaseProvider(context) {

    /**
     * 获取联系人
     */
    fun getContact(uuid: String): Observable<Contacts> {
        // onNext fires inside the read callback while executeRead is still running; onComplete
        // runs only after executeRead returns.
        val observable = Observable.create(ObservableOnSubscribe<Contacts> { e ->
            executeRead(object : ServiceRequester.ReadCallback<Any?> {
                override fun read(srvMgr: ServiceManager): Any? {
                    val contacts = srvMgr.contactsService.queryContactsByUuid(uuid)
                    e.onNext(contacts)
                    return contacts
                }
            })
            e.onComplete()
        })

        return observable.compose(applySchedulers())
    }

    /**
     * 搜索联系人
     * @param startIndex 从第几个开始取
     * @param size 取多少
     * @param searchText 搜索内容
     * @param relationship 联系人关系
     */
    fun searchContacts(startIndex: Int, size: Int, searchText: String, relationship: String): Observable<List<Contacts>> {
        val observable = Observable.create(ObservableOnSubscribe<List<Contacts>> { e ->
            executeRead(object : ServiceRequester.ReadCallback<Any?> {
                override fun read(srvMgr: ServiceManager): Any? {
                    val array = srvMgr.contactsService.searchContacts(startIndex, size, searchText, relationship)
                    // A null array from the service becomes an empty list, so subscribers always
                    // get a list. Arrays.asList wraps the array in a fixed-size view rather than
                    // copying it.
                    val list: List<Contacts> = array?.let { Arrays.asList(*it) } ?: mutableListOf<Contacts>()
                    e.onNext(list)
                    return list
                }
            })
            e.onComplete()
        })

        return observable.compose(applySchedulers())
    }

    /**保存联系人*/
    @JvmOverloads
    fun saveContact(contacts: Contacts, oldPassword: String = ""): Observable<Contacts> {
        val currentBooksInfo: AccountBooksInfo? = getCurrentBooksInfo()
        // Only a contact without a uuid, meaning a new one, checks the chain flag. For example, an
        // existing contact in chain books that is not a web member still goes to insertContact.
        val isChainStore = if (TextUtils.isEmpty(contacts.uuid)) (currentBooksInfo?.isChain == true) else false
        val isWebMember = contacts.isWebMember

        // This mutates the caller's object before either path, so both the remote call and the
        // local save see the normalized phone.
        contacts.phone = PhoneNormalizer.normalize(contacts.phone)
        return if (isChainStore || isWebMember) {
            saveContactWithPassword(contacts, oldPassword)
        } else {
            insertContact(contacts)
        }
    }

    /**
     * 保存联系人，会起网络请求
     */
    private fun saveContactWithPassword(contacts: Contacts, oldPassword: String): Observable<Contacts> {
        // The remote call runs first, and its result, cast to Contacts, is the object saved
        // locally and emitted. A nonzero local save status does not fail the stream; it only skips
        // notifyChange.
        val observable = Observable.create(ObservableOnSubscribe<Contacts> { e ->
            val webContacts = executeRequest(object : ServiceRequester.RequestCallback<Any?> {
                override fun request(userId: String, token: String): Any? {
                    val memberService = MemberService()
                    //没有uuid,属于在线会员新增
                    if (TextUtils.isEmpty(contacts.uuid)) {
                        // A contact without a uuid is sent to createMember, which returns the
                        // newly created member.
                        val contactsService = memberService.createMember(userId, token, contacts)
                        // Anything but a Contacts aborts: a String result becomes an exception
                        // carrying that text and a null result one with a generic message, so the
                        // cast below to Contacts only sees a created member.
                        if (contactsService == null || contactsService is String) throw ServiceException(contactsService as? String ?: "保存失败")
                        return contactsService
                    }
                    //有uuid，属于在线会员
                    val setResult = memberService.updateMemberPassword(userId, token, contacts, oldPassword)
                    // updateMemberPassword signals failure with a non-empty string, and that text
                    // becomes the exception message.
                    if (StringUtils.isNotEmpty(setResult)) {
                        throw ServiceException(setResult)
                    }
                    //清空密码
                    contacts.password = ""
                    // The returned contact has its password blanked, so that blank value is what
                    // the local save stores and what subscribers receive.
                    return contacts
                }
            }) as Contacts

            //本地也要保存数据
            executeWrite(object : ServiceRequester.WriteCallback {
                override fun write(srvMgr: ServiceManager) {
                    // A status of 0 counts as success here, the same convention insertContact
                    // uses.
                    val saveStatus = srvMgr.contactsService.saveContacts(webContacts)
                    if (saveStatus == 0) {
                        notifyChange(webContacts)
                    }
                }
            })

            e.onNext(webContacts)
            e.onComplete()
        })
        return observable.compose(applySchedulers())
    }

    /**保存联系人*/
    private fun insertContact(contacts: Contacts): Observable<Contacts> {
        val observable = Observable.create(ObservableOnSubscribe<Contacts> { e ->
            executeWrite(object : ServiceRequester.WriteCallback {
                override fun write(srvMgr: ServiceManager) {
                    val result = srvMgr.contactsService.saveContacts(contacts)
                    // Status codes map to errors as follows: -24 means a duplicate contact, -13
                    // means bad data, and 0 means success. Any other code becomes a generic save
                    // failure that includes the code, so -5 gives "保存失败(-5)".
                    when (result) {
                        -24 -> throw ServiceException("联系人重复")
                        -13 -> throw ServiceException("信息有误")
                        // Only the success branch emits; every other code throws, so nothing is
                        // emitted before the error.
                        0 -> {
                            notifyChange(contacts)
                            e.onNext(contacts)
                        }
                        else -> throw ServiceException("保存失败($result)")
                    }
                }
            })

            e.onComplete()
        })

        return observable.compose(applySchedulers())
    }

    /**删除联系人*/
    fun deleteContact(uuid: String): Observable<Any> {
        // The empty-uuid check, the deletable check and the removal happen in that order inside
        // one write callback. A contact that isDeletable rejects is never passed to
        // removeContacts.
        val observable = Observable.create(ObservableOnSubscribe<Any> { e ->
            executeWrite(object : ServiceRequester.WriteCallback {
                override fun write(srvMgr: ServiceManager) {
                    val api = srvMgr.contactsService
                    if (TextUtils.isEmpty(uuid)) throw ServiceException("参数错误")
                    if (!api.isContactsDeletable(uuid)) throw ServiceException("此联系人不可删除")
                    val i = api.removeContacts(uuid)
                    if (i != 0) throw ServiceException("删除失败($i)")
                    // Listeners get a stub Contacts with only the uuid set, which is enough to
                    // identify the removed record. Subscribers receive the uuid string itself.
                    val contacts = Contacts().apply { this.uuid = uuid }
                    notifyChange(contacts)
                    e.onNext(uuid)
                }
            })

            e.onComplete()
        })

        return observable.compose(applySchedulers())
    }

    /**获取会员卡折扣*/
    fun getCardDiscounts(): Observable<Array<CardDiscount>> {
        // The discount array is emitted as returned by the service, inside the read callback.
        return Observable.create(ObservableOnSubscribe<Array<CardDiscount>> { e ->
            executeRead(object : ServiceRequester.ReadCallback<Any?> {
                override fun read(srvMgr: ServiceManager): Any? {
                    val cardDiscounts = srvMgr.cardDiscountService.queryCardDiscounts()
                    e.onNext(cardDiscounts)
                    return cardDiscounts
                }
            })
            e.onComplete()
        }).compose(applySchedulers())
    }

    /**查找联系人*/
    fun findContact(phoneOrCardId: String): Observable<Contacts> {
        // TextUtils.isDigitsOnly returns true for an empty string, so "" passes this check. On the
        // local branch it then skips searching and ends in the no-member error.
        val observable = Observable.create(ObservableOnSubscribe<Contacts> { e ->
            if (!TextUtils.isDigitsOnly(phoneOrCardId)) {
                throw ServiceException("搜索失败")
            }
            // With no current session the stream errors before any lookup. The chain flag comes
            // from the session's books info, whereas saveContact uses getCurrentBooksInfo().
            val userAgent = UserManager.getInstance(context).currentSession ?: throw ServiceException("请重新登录")
            val isChainStore = userAgent.currentBooksInfo.isChain
            var contacts: Contacts? = null
            if (isChainStore) {
                //加盟店通过网络接口搜索会员信息，并将其保存至数据库
                contacts = executeRequest(object : ServiceRequester.RequestCallback<Any?> {
                    override fun request(userId: String, token: String): Any? {
                        // A string PhoneValidator accepts is sent as the phone with an empty card
                        // id; any other digit string is sent as the card id with an empty phone.
                        val contacts: Contacts? = if (PhoneValidator.isValid(phoneOrCardId)) {
                            MemberService().queryMember(userId, token, phoneOrCardId, "")
                        } else {
                            MemberService().queryMember(userId, token, "", phoneOrCardId)
                        }
                        return contacts
                    }
                }) as? Contacts

                // A member found remotely is also saved locally. If that save fails it is ignored,
                // and the member is still emitted.
                if (contacts != null) {
                    val savedContacts: Contacts = contacts
                    executeWrite(object : ServiceRequester.WriteCallback {
                        override fun write(srvMgr: ServiceManager) {
                            val saveStatus = srvMgr.contactsService.saveContacts(savedContacts)
                            if (saveStatus == 0) {
                                notifyChange(savedContacts)
                            }
                        }
                    })
                }
            } else {
                //从本地查找联系人
                contacts = executeRead(object : ServiceRequester.ReadCallback<Any?> {
                    override fun read(srvMgr: ServiceManager): Any? {
                        val result = if (!TextUtils.isEmpty(phoneOrCardId)) {
                            // The search starts at index 0, takes at most 3 results and is limited
                            // to the "客户" relationship. An empty query yields null, which falls
                            // through to the no-member error.
                            srvMgr.contactsService.searchContacts(0, 3, phoneOrCardId, "客户")
                        } else null

                        if (result != null && result.isNotEmpty()) {
                            for (i in result.indices) {
                                val item = result[i]
                                // Only an exact equality with cardID or phone counts. The first
                                // such match among the returned results wins, and results that
                                // merely resemble the query are skipped.
                                val matched = phoneOrCardId == item.cardID || phoneOrCardId == item.phone
                                if (matched) return item                    //成功找到联系人
                            }
                        }
                        return null
                    }
                }) as? Contacts
            }

            // A missing contact becomes an error rather than an empty completion, so subscribers
            // always get either a contact or onError.
            contacts ?: throw ServiceException("没有此会员")
            e.onNext(contacts)
            e.onComplete()
        })

        return observable.compose(applySchedulers())
    }

    /**
     * 获取账户余额
     */
    fun getContactBalance(contacts: Contacts): Observable<Double> {
        // Web members are looked up remotely by phone and card id, and other contacts by their
        // local stored-value card balance keyed on uuid. Either result is cast to Double before it
        // is emitted.
        val observable = Observable.create(ObservableOnSubscribe<Double> { e ->
            var balance = 0.0
            if (contacts.isWebMember) {
                balance = executeRequest(object : ServiceRequester.RequestCallback<Any> {
                    override fun request(userId: String, token: String): Any {
                        return MemberService().getMemberBalance(userId, token, contacts.phone, contacts.cardID)
                    }
                }) as Double
            } else {
                balance = executeRead(object : ServiceRequester.ReadCallback<Any> {
                    override fun read(srvMgr: ServiceManager): Any {
                        return srvMgr.manifestService.getStoredValueCardBalance(contacts.uuid)
                    }
                }) as Double
            }
            e.onNext(balance)
            e.onComplete()
        })
        return observable.compose(applySchedulers())

    }

    /**修改联系人*/
    @JvmOverloads
    fun updateContact(contacts: Contacts, oldPassword: String = ""): Observable<Contacts> {
        // Updating takes the same path as saving; the old password goes to the member update.
        return saveContact(contacts, oldPassword)
    }

    /**
     * 释放Provider: 每次读写自行加锁解锁, 调用之间不持有任何资源, 无需释放
     */
    fun release() {
    }

    /**
     * close only calls release, which does nothing.
     */
    fun close() = release()

    /**
     * clearCache also only calls release, so there is no cache to clear here.
     */
    fun clearCache() = release()

    /**
     * 获取储值卡余额
     */
    fun getStoredValueCardBalances(): Observable<Array<StoredValueCardBalance>> {
        return Observable.create(ObservableOnSubscribe<Array<StoredValueCardBalance>> { e ->
            executeRead(object : ServiceRequester.ReadCallback<Any?> {
                override fun read(srvMgr: ServiceManager): Any? {
                    // This reads every card balance in one call and emits the array as returned.
                    val cards = srvMgr.manifestService.allCardBalances
                    e.onNext(cards)
                    return cards
                }
            })
            e.onComplete()
        }).compose(applySchedulers())
    }
}
