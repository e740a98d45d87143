/*
 * Runs the create-or-edit screen for one contact: it fills the form from an optional Contacts
 * extra, gathers each field through its own picker (a relationship multi-choice dialog loaded from
 * a content provider, a gender wheel, a date popup, and a camera or gallery photo), and hands the
 * result to the presenter. onCreate must call findWidget, initWidget and setListener in that
 * order, because setListener writes to the contacts object that initWidget creates. The contacts
 * object and photoFile are shared state. Each picker writes its choice into contacts as soon as it
 * is made, and the finish menu copies in the text fields before saving. Presenter callbacks then
 * drive the progress dialogs and close the screen on success.
 */
package com.melvaren.app.ui.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.ui.res.R2;
import com.melvaren.app.widget.DateTimePopup;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.WheelSelectView;
import com.melvaren.app.widget.drawables.DrawableUtils;
import com.melvaren.lib.common.io.FileOps;
import com.melvaren.lib.common.io.FileUtils;
import com.melvaren.lib.common.io.IntentUtils;
import com.melvaren.lib.common.io.PhoneValidator;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 新建、编辑联系人界面
 */
public class ContactsEditActivity extends BaseActivity implements TextWatcher, View.OnClickListener,
        ContactsEditPresenter.ContactsEditView, WheelSelectView.OnCompleteClickListener, DateTimePopup.OnDateTimeSetListener {


    /**
     * Set to the activity itself in onCreate. It is used for dialogs, popups and the content
     * resolver, including from RelationshipTask.
     */
    private Context context;

    // 用于选择添加照片的面板
    private PopupWindow photoPopup;


    private View rootView;
    /**
     * Placeholder avatar that opens the photo chooser. It is swapped with namePhotoText whenever
     * the name is non-empty.
     */
    private RoundedImageView photoView;

    private EditText nameEditText;
    private EditText phoneEditText;
    private LinearLayout relationshipLayout;
    private TextView relationshipText;
    private LinearLayout genderLayout;
    private TextView genderText;
    private LinearLayout birthdayLayout;
    private TextView birthdayText;
    private EditText companyEditText;
    private EditText companyAddressEditText;
    private EditText remarkEditText;

    private WheelSelectView wheelSelectView;

    /**
     * Relationship options for the multi-choice dialog. RelationshipTask fills it from the
     * provider, or setListener sets it to the single preset relationship.
     */
    private String[] relationships;
    /**
     * The index of each label is the gender code stored on Contacts: 0 is 男 and 1 is 女.
     */
    private String[] genders;


    private TextView namePhotoText;
    /**
     * Holds only the most recently shown presenter progress dialog, which is the one hideProgress
     * dismisses.
     */
    private Dialog loadingDialog;

    /**
     * The model edited in place. Pickers and the save action write into it, and it is never null
     * once initWidget has run.
     */
    private Contacts contacts;
    /**
     * Points to the cache file for the chosen photo, or null. It is created before the camera
     * launches, replaced by gallery copies, and passed to saveContacts as is.
     */
    private File photoFile;

    ContactsEditPresenter presenter;

    /**
     * drawablePosition picks the colour background for the name avatar in edit mode. It must be a
     * valid index into DrawableUtils.getColorfulDrawables.
     */
    public static void start(Context context, Contacts contacts, int drawablePosition) {
        Intent intent = new Intent(context, ContactsEditActivity.class);
        intent.putExtra("extra_contacts", contacts);
        intent.putExtra("drawable_position", drawablePosition);
        context.startActivity(intent);
    }

    /**
     * No contacts extra is passed, so the screen creates a new contact. The non-empty relationship
     * is later fixed by setListener and cannot be changed by the user.
     */
    public static void startWithRelationship(Context context, String relationship) {
        Intent intent = new Intent(context, ContactsEditActivity.class);
        intent.putExtra("drawable_position", 0);
        intent.putExtra("extra_relationship", relationship);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        rootView = View.inflate(context, R2.LayoutRes.activity_create_edit_contact, null);
        setContentView(rootView);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        photoView = (RoundedImageView) findViewById(R2.IdRes2.contacts_photo_iv);
        nameEditText = (EditText) findViewById(R2.IdRes2.contacts_name_et);
        phoneEditText = (EditText) findViewById(R2.IdRes2.contacts_phone_et);
        relationshipText = (TextView) findViewById(R2.IdRes2.contacts_relationship_tv);
        genderText = (TextView) findViewById(R2.IdRes2.contacts_gender_tv);
        birthdayText = (TextView) findViewById(R2.IdRes2.contacts_birthday_tv);
        companyEditText = (EditText) findViewById(R2.IdRes2.contacts_company_et);
        companyAddressEditText = (EditText) findViewById(R2.IdRes2.contacts_company_address_et);
        remarkEditText = (EditText) findViewById(R2.IdRes2.contacts_remark_et);
        wheelSelectView = (WheelSelectView) findViewById(R2.IdRes2.contact_wsv);

        namePhotoText = (TextView) findViewById(R2.IdRes2.contacts_name_photo_tv);
        relationshipLayout = (LinearLayout) findViewById(R2.IdRes2.contacts_relationship_ll);
        genderLayout = (LinearLayout) findViewById(R2.IdRes2.contacts_gender_ll);
        birthdayLayout = (LinearLayout) findViewById(R2.IdRes2.contacts_birthday_ll);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        genders = new String[]{"男", "女"};
        mTitleTv.setTextColor(Color.WHITE);
        Intent intent = getIntent();
        contacts = intent.getParcelableExtra("extra_contacts");
        int position = intent.getIntExtra("drawable_position", 0);
        // A missing extra means create mode. In chain mode the relationship row is hidden and the
        // relationship is forced to 客户.
        if (contacts == null) {
            mTitleTv.setText(getString(R2.StringRes.create_contact));
            contacts = new Contacts();
            if (presenter.isChain()) {
                mTitleTv.setText("新增会员");
                relationshipLayout.setVisibility(View.GONE);
                relationshipText.setText("客户");
                contacts.setRelationships(new String[]{"客户"});
            }
        } else {
            mTitleTv.setText(getString(R2.StringRes.edit_contact));
            String name = contacts.getName();
            nameEditText.setText(name);
            // The name avatar is set up here by hand, because the name is filled in before
            // afterTextChanged is registered in setListener.
            photoView.setVisibility(View.GONE);
            namePhotoText.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(name)) {
                namePhotoText.setText(name);
            }
            // 获取用于展示的背景颜色的drawable
            Drawable[] drawables = DrawableUtils.getColorfulDrawables(context);
            // The index comes straight from the intent extra, and it defaults to 0 when the extra
            // is missing.
            Drawable drawable = drawables[position];
            namePhotoText.setBackgroundDrawable(drawable);
            phoneEditText.setText(contacts.getPhone());

            String[] relationships = contacts.getRelationships();
            StringBuilder sb = new StringBuilder();
            // Joins the relationships with commas and then drops the trailing one. For example,
            // {"客户","朋友"} becomes "客户,朋友," and then "客户,朋友".
            for (String relationship : relationships) {
                sb.append(relationship).append(",");
            }
            relationshipText.setText(sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "");
            genderText.setText(contacts.getGender() == 0 ? "男" : "女");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            // The birthday is stored in seconds, so it is multiplied by 1000L in long arithmetic
            // to get milliseconds. For example, 86400 becomes 86400000, which is 1970-01-02 UTC.
            long timeInMillis = contacts.getBirthday() * 1000L;
            Date date = new Date(timeInMillis);
            String dateTime = format.format(date);
            birthdayText.setText(dateTime);

            companyEditText.setText(contacts.getCompany());
            companyAddressEditText.setText(contacts.getCompanyAddress());
            remarkEditText.setText(contacts.getMemo());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1 and 2 are camera and gallery. Code 1 matches the startActivityForResult
        // call for take_photo_bt in onClick.
        switch (requestCode) {
            // 拍照
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // The camera result may carry a thumbnail bitmap in the "data" extra. If so,
                    // it is written as a JPEG at quality 100 into a new cache file, which replaces
                    // the file created before launch.
                    if (data != null && data.getExtras() != null) {
                        ToastUtils.showDebugToast(this, "data is not null ");
                        Bitmap photo = data.getExtras().getParcelable("data");
                        if (photo != null) {
                            photoFile = FileUtils.createCacheFile(getString(R2.StringRes.app_dir), Environment.DIRECTORY_PICTURES);
                            if (photoFile != null) {
                                FileOutputStream fos = null;
                                try {
                                    fos = new FileOutputStream(photoFile);
                                    photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                    photo.recycle();
                                } catch (FileNotFoundException e) {
                                    ToastUtils.showShortToast(this, "无法保存拍照图片");
                                } finally {
                                    if (fos != null) {
                                        try {
                                            fos.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } else {
                                ToastUtils.showShortToast(this, "无法读取您的SD卡");
                            }
                        }
                    } else {
                        ToastUtils.showDebugToast(this, "data is null ");
                    }
                } else {
                    photoFile = null;
                }
                break;
            // 从相册选择
            case 2:
                // Resolves the picked Uri to a file path through the MediaStore DATA column. It
                // then copies that file into a new cache file, so the original is never touched by
                // later compression.
                String photoPath = null;
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor c = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    if (c != null && c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(filePathColumn[0]);
                        photoPath = c.getString(columnIndex);
                        c.close();
                    } else if (c != null) {
                        c.close();
                    }
                    if (!TextUtils.isEmpty(photoPath)) {
                        photoFile = FileUtils.createCacheFile(getString(R2.StringRes.app_dir), Environment.DIRECTORY_PICTURES);
                        if (photoFile != null) {
                            try {
                                FileOps.copyFile(photoPath, photoFile.getAbsolutePath());
                            } catch (IOException e) {
                                e.printStackTrace();
                                photoFile = null;
                            }
                        } else {
                            ToastUtils.showShortToast(this, "无法读取您的SD卡");
                        }
                    }
                } else {
                    // A cancelled or empty gallery result clears photoFile, so no photo is saved
                    // and the preview below is not redrawn.
                    photoFile = null;
                }
                break;
        }
        // This runs after either case. When the camera returned no thumbnail, photoFile still
        // holds the file created before the camera launched. The file is compressed in place
        // against the preview height and a fixed limit, then decoded at that height for the
        // rounded preview.
        if (photoFile != null) {
            AvatarUtils.compressImageToFile(photoFile.getAbsolutePath(), photoView.getHeight(), 204800L, photoFile);
            Bitmap photo = AvatarUtils.decodeFileByHeight(photoFile.getAbsolutePath(), photoView.getHeight());
            photoView.setScaleType(ImageView.ScaleType.CENTER);
            photoView.setBorderWidth(R2.DimenRes.ring_stroke_width);
            photoView.setCornerRadius(100);
            photoView.setImageBitmap(photo);
        }
    }

    /**
     * 显示照片选择框
     */
    private void showPhotoChooser() {
        View view = View.inflate(context, R2.LayoutRes.dialog_choose_photo, null);
        Button takePhotoButton = (Button) view.findViewById(R2.IdRes2.take_photo_bt);
        Button pickPhotoButton = (Button) view.findViewById(R2.IdRes2.pick_photo_bt);
        Button cancelButton = (Button) view.findViewById(R2.IdRes2.choose_photo_cancel_bt);

        takePhotoButton.setOnClickListener(this);
        pickPhotoButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // A new popup is built on every call, and photoPopup always refers to the latest one, for
        // onClick to dismiss.
        photoPopup = new PopupWindow(context);
        photoPopup.setContentView(view);
        photoPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        photoPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        photoPopup.setFocusable(true);
        photoPopup.setAnimationStyle(R2.StyleRes.choose_photo_style);

        // Dims the activity window to half opacity while the chooser is open. The dismiss listener
        // sets the alpha back to 1.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.5f;
        getWindow().setAttributes(params);

        // A touch that ends above the top of the chooser content counts as a tap outside, and it
        // dismisses the popup. Returning false lets the buttons still receive their clicks.
        view.setOnTouchListener((v, event) -> {
            int height = view.getTop();  //获取点击区域在弹出窗口上部区域的y坐标
            float y = event.getY();  //获取当前点击的y坐标
            if (event.getAction() == MotionEvent.ACTION_UP && y < height) {
                photoPopup.dismiss();
            }
            return false;
        });

        photoPopup.setOnDismissListener(() -> {
            // 当pw消失后，恢复透明度为原来的数值
            WindowManager.LayoutParams params1 = getWindow().getAttributes();
            params1.alpha = 1f;
            getWindow().setAttributes(params1);
        });

        photoPopup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onBackPressed() {
        // An open gender wheel is closed first, so Back leaves the screen only when no wheel is
        // showing.
        if (wheelSelectView.getVisibility() == View.VISIBLE) {
            wheelSelectView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R2.IdRes2.contacts_relationship_ll) {
            // A new RelationshipTask starts only when none is running, so repeated taps do not
            // stack provider queries or dialogs.
            if (relationshipTask == null || relationshipTask.getStatus() != AsyncTask.Status.RUNNING) {
                relationshipTask = new RelationshipTask();
                relationshipTask.execute();
            }
        } else if (id == R2.IdRes2.contacts_gender_ll) {
            // The wheel opens on the current gender code. The selection comes back through
            // onComplete.
            wheelSelectView.show();
            wheelSelectView.setData("性别", genders);
            int gender = contacts.getGender();
            wheelSelectView.setCurrentItem(gender);

        } else if (id == R2.IdRes2.contacts_birthday_ll) {
            DateTimePopup dateTimePopup = new DateTimePopup(context);
            dateTimePopup.setTimePickerVisibility(View.GONE);//生日只需要日期数据，不需要时间数据
            dateTimePopup.setTitle(getString(R2.StringRes.birthday));
            dateTimePopup.setOnDateTimeSetListener(this);
            Calendar calendar = Calendar.getInstance();
            // A stored birthday of 0 seconds is treated as unset, and the picker opens on today's
            // date instead.
            long time = contacts.getBirthday() * 1000L;
            if (time == 0) {
                time = System.currentTimeMillis();
            }
            calendar.setTimeInMillis(time);
            dateTimePopup.setDateTime(calendar);
            dateTimePopup.show(rootView, calendar);
        } else if (id == R2.IdRes2.contacts_photo_iv) {
            showPhotoChooser();
        } else if (id == R2.IdRes2.take_photo_bt) {
            if (photoPopup != null && photoPopup.isShowing()) {
                photoPopup.dismiss();
            }
            // The target file is created before the camera starts, so the full-size image is
            // written there. onActivityResult case 1 then finds photoFile already set.
            photoFile = FileUtils.createCacheFile(getString(R2.StringRes.app_dir), Environment.DIRECTORY_PICTURES);
            if (photoFile != null) {
                Intent takePhotoIntent = IntentUtils.createImageCaptureIntentForFile(photoFile);
                startActivityForResult(takePhotoIntent, 1);
            } else {
                ToastUtils.showShortToast(ContactsEditActivity.this, "无法读取您的SD卡");
            }
        } else if (id == R2.IdRes2.pick_photo_bt) {
            if (photoPopup != null && photoPopup.isShowing()) {
                photoPopup.dismiss();
            }
            Intent pickIntent = new Intent(Intent.ACTION_PICK);
            pickIntent.setType("image/*");
            startActivityForResult(pickIntent, 2);
        } else if (id == R2.IdRes2.choose_photo_cancel_bt) {
            photoPopup.dismiss();
        }
    }

    @Override
    protected void setListener() {
        super.setListener();
        // A preset relationship from startWithRelationship is written into contacts and the row is
        // left without a click listener. This needs contacts to be non-null, so it must run after
        // initWidget.
        String relation = getIntent().getStringExtra("extra_relationship");

        if (TextUtils.isEmpty(relation)) {
            relationshipLayout.setOnClickListener(this);
        } else {
            relationshipText.setText(relation);
            relationships = new String[]{relation};
            contacts.setRelationships(relationships);
        }
        genderLayout.setOnClickListener(this);
        birthdayLayout.setOnClickListener(this);
        wheelSelectView.setOnCompleteClickedListener(this);
        // The name watcher is added last, so the setText calls in initWidget do not trigger it.
        nameEditText.addTextChangedListener(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R2.Menu2.menu_finished, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        int id = item.getItemId();
        if (id == R2.IdRes2.menu_item_finished) {
            String contactName = nameEditText.getText().toString().trim();
            // Checks run in order: name, relationship text, phone empty, then phone format. The
            // first failure shows a toast and nothing is saved.
            if (TextUtils.isEmpty(contactName)) {
                ToastUtils.showShortToast(context, "名称不能为空");

            } else if (TextUtils.isEmpty(relationshipText.getText().toString().trim())) {
                ToastUtils.showShortToast(context, "关系不能为空");

            } else {
                String phoneNumber = phoneEditText.getText().toString().trim();
                if (TextUtils.isEmpty(phoneNumber)) {
                    ToastUtils.showShortToast(context, "请输入手机号");
                } else if (!PhoneValidator.isValidPhone(phoneNumber)) {
                    ToastUtils.showShortToast(context, "手机号码格式错误");

                } else {
                    // Only the text fields are copied here. Gender, birthday and relationships
                    // were already written into contacts by their pickers.
                    contactName = nameEditText.getText().toString().trim();
                    contacts.setName(contactName);
                    contacts.setPhone(phoneNumber);

                    String companyName = companyEditText.getText().toString().trim();
                    contacts.setCompany(companyName);

                    String companyAddress = companyAddressEditText.getText().toString().trim();
                    contacts.setCompanyAddress(companyAddress);

                    String memo = remarkEditText.getText().toString().trim();
                    contacts.setMemo(memo);

                    // photoFile may be null when no photo was chosen. The outcome comes back
                    // through the progress callbacks and onSaveResult.
                    presenter.saveContacts(contacts, photoFile);
                }
            }

        } else {
            success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String contactName = s.toString().trim();
        if (!TextUtils.isEmpty(contactName)) {
            // 如果名字不为空，则使用名字作为照片上的名字
            photoView.setVisibility(View.GONE);
            namePhotoText.setVisibility(View.VISIBLE);
            namePhotoText.setText(contactName);
        } else {
            photoView.setVisibility(View.VISIBLE);
            namePhotoText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onComplete(int position, String value) {
        // position indexes genders and is stored directly as the gender code. For example,
        // position 1 shows 女 and stores 1.
        if (genders != null && genders.length > 0) {
            genderText.setText(genders[position]);
            contacts.setGender(position);
        }
    }

    @Override
    public void onDateTimeSet(Calendar calendar, int year, int month, int day, int hour, int minute, int second) {
        // month arrives zero-based, so 1 is added and padded. For example, year 1990, month 4 and
        // day 7 give "1990-05-07".
        String dateTime = year + "-" + NumberUtils.padWithZeros((month + 1), 2) + "-" + NumberUtils.padWithZeros(day, 2);
        birthdayText.setText(dateTime);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        try {
            // The date string is parsed back at midnight in the default time zone. It is stored as
            // whole seconds in an int, matching the ×1000L used when reading it.
            long birthdayTime = df.parse(dateTime).getTime();
            int time = (int) (birthdayTime / 1000);
            contacts.setBirthday(time);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showUploadingProgress() {
        // Uploading and saving replace the same field, so hideProgress closes only the latest
        // dialog.
        loadingDialog = LoadingDialogHelper.showLoadingDialog(context, getString(R2.StringRes.uploading_img));
    }

    @Override
    public void showSavingProgress() {
        loadingDialog = LoadingDialogHelper.showLoadingDialog(context, getString(R2.StringRes.saving));
    }


    @Override
    public void hideProgress() {
        DialogUtils.dismissDialog(loadingDialog);
    }


    @Override
    public void onSaveResult(boolean success, String fileUrl) {
        if (success) {
            ToastUtils.showShortToast(context, "保存成功");
            finish();
        } else {
            ToastUtils.showShortToast(context, fileUrl);
        }
    }

    @Override
    public void onDeleteResult(boolean success, String error) {

    }

    private RelationshipTask relationshipTask;

    /**
     * Loads the relationship options off the UI thread and writes them to the activity's
     * relationships field. It then shows a multi-choice dialog on the UI thread that writes the
     * chosen values back into contacts.
     */
    class RelationshipTask extends AsyncTask<Void, Void, Void> {

        private Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = LoadingDialogHelper.showLoadingDialog(context, getString(R2.StringRes.loading));
        }

        @Override
        protected Void doInBackground(Void... params) {

            String packName = context.getPackageName();
            Uri uri = ProviderContracts.Contacts.getContactRelationshipUri(packName);
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // The first column of the first row is read as a JSON array of strings. A
                    // missing cursor or an empty result leaves relationships as it was.
                    String relationshipStr = cursor.getString(0);
                    JSONArray jsonArray = JSONArray.parseArray(relationshipStr);
                    relationships = jsonArray.toArray(new String[jsonArray.size()]);
                }
                cursor.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            DialogUtils.dismissDialog(progressDialog);
            // If no options are available, the loading dialog closes and no choice dialog appears.
            if (relationships != null && relationships.length > 0) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R2.StringRes.choose_relationship));

                String[] relations = contacts.getRelationships();
                final boolean[] selectedItems = new boolean[relationships.length];
                // Pre-checks each option whose name appears in the text of the current
                // relationships. For example, {"客户"} becomes "[客户]", which checks the 客户 option.
                String relationString = Arrays.toString(relations);
                for (int index = 0; index < relationships.length; index++) {
                    selectedItems[index] = relationString.contains(relationships[index]);
                }

                // The listener updates the shared selectedItems array as boxes are toggled. The OK
                // handler then reads that array.
                builder.setMultiChoiceItems(relationships, selectedItems, (dialog, which, isChecked) -> selectedItems[which] = isChecked);

                builder.setPositiveButton(getString(R2.StringRes.button_ok),
                        (dialog, which) -> {

                            // Rebuilds both the comma-joined label and the array stored on
                            // contacts from the checked options, in option order.
                            List<String> selectedRelationships = new ArrayList<>();
                            StringBuilder relationshipBuilder = new StringBuilder();

                            for (int index = 0; index < selectedItems.length; index++) {
                                if (selectedItems[index]) {
                                    selectedRelationships.add(relationships[index]);
                                    relationshipBuilder.append(relationships[index]).append(",");
                                }
                            }
                            String relationshipsString;
                            if (relationshipBuilder.length() == 0) {
                                // Clearing every option empties the label. The finish action then
                                // refuses to save, because the relationship is required.
                                relationshipText.setText("");

                            } else {
                                relationshipsString = relationshipBuilder.substring(0, relationshipBuilder.length() - 1);
                                relationshipText.setText(relationshipsString);
                            }
                            String[] selectedArray = selectedRelationships.toArray(new String[selectedRelationships.size()]);
                            contacts.setRelationships(selectedArray);

                        });

                builder.setNegativeButton(getString(R2.StringRes.capture_photo_cancel), null);
                builder.show();
            }
        }
    }


}
