/*
 * Shows a member's profile and, on the signed-in user's own profile, lets them replace the avatar
 * or the background image. onCreate picks one of three data sources: global user info, a server
 * fetch, or a bean passed in the intent. It then lets initDatas fill the views. For the user's own
 * profile, a tap sets code_camera (0 avatar, 1 background) and opens a picker; the chosen image
 * goes through onActivityResult to a crop, is saved to storage, its path is written into
 * GlobalVar.UserInfo, and updateBgIcon uploads it while setImgaes redraws it. code_camera is the
 * shared state that picks the target for the crop size, file name, upload endpoint and failure
 * fallback, so it must be set before any picker result arrives.
 */
package cn.com.pelrovio.projectk.act.person;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.BaseActivity;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.domain.User_Info;
import cn.com.pelrovio.projectk.gl.GlobalVar;
import cn.com.pelrovio.projectk.pubv.dialog.ListItemDialog;
import cn.com.pelrovio.projectk.util.ScardFold_Util;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonInfoAct extends BaseActivity {

    /** 相册 */
    public static final int GALLEY = 10001;
    /** 拍照 */
    public static final int CAMERA = 10002;
    /** 裁剪 */
    public static final int CUTOUT = 10003;
    /** 选取系统图标 */
    public static final int UserInternetIcon = 1004;
    /** 是否来自于个人中心，true为我的信息，false为其他信息 */
    boolean isME = false;
    /**
     * Filled from one of the three sources in onCreate; on the server path it stays null until the
     * getUserInfo callback succeeds, which is why the avatar tap in onclick checks it.
     */
    User_Info userbean = null;
    /**
     * Member id from the intent; sent as member_id when fetching and passed on as Member_id when
     * opening messaging.
     */
    String UserID = null;
    /**
     * 0 means the avatar is being changed, 1 means the background; read by the dialog, the crop
     * ratio, the saved file name, the upload endpoint and the failure fallback.
     */
    private int code_camera = 0;
    AQuery aq;
    /**
     * Built on the first setPhoto call and reused afterwards, so its item listener is attached
     * only once.
     */
    private ListItemDialog listDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.person_info);
        super.onCreate(savedInstanceState);
        setTitle(R.string.person_information);
        // Missing extra defaults to false, so a plain launch shows someone else's read-only
        // profile.
        isME = getIntent().getBooleanExtra("isME", false);
        UserID = getIntent().getStringExtra("UserID");
        aq = new AQuery(this);
        if(isME){
        	// Copies the global user fields into a fresh bean so initDatas can read one bean shape
        	// whatever the source; the phone field is not copied here.
        	userbean = new User_Info();
        	userbean.setAvatar(GlobalVar.UserInfo.avatar);
        	userbean.setAccount(GlobalVar.UserInfo.account);
        	userbean.setBackground_images(GlobalVar.UserInfo.backgroud);
        	userbean.setBirthday(GlobalVar.UserInfo.birthday);
        	userbean.setDepartment_name(GlobalVar.UserInfo.department_name);
        	userbean.setDetails(GlobalVar.UserInfo.details);
        	userbean.setEmail(GlobalVar.UserInfo.email);
        	userbean.setExp(GlobalVar.UserInfo.exp);
        	userbean.setScore(GlobalVar.UserInfo.score);
        	userbean.setMember_name(GlobalVar.UserInfo.member_name);
        	userbean.setMobile(GlobalVar.UserInfo.mobile);
        	userbean.setPosition_name(GlobalVar.UserInfo.position_name);
        	userbean.setQq(GlobalVar.UserInfo.qq);
        	userbean.setSex(GlobalVar.UserInfo.sex);
        	userbean.setWeibo(GlobalVar.UserInfo.weibo);
        	userbean.setWeixin(GlobalVar.UserInfo.weixin);
        	userbean.setNickname(GlobalVar.UserInfo.nickname);
        	
        	initDatas();
        }else if(UserID != null && !UserID.equals("")){
        	// Remote path: initDatas runs later from the request callback, and until then the
        	// views keep their layout defaults.
        	getUserInfo();
        }else{
        	// Neither own profile nor a usable id, so the caller is expected to have put a
        	// serialized User_Info under "userBean".
        	userbean = (User_Info) getIntent().getSerializableExtra("userBean");
        	initDatas();
        }
    }

    public void onclick(View v) {
        // Only the background and avatar views are handled; photo changes are allowed on the
        // user's own profile only.
        switch (v.getId()) {
        case R.id.title_imagebag:
            if (isME) {
                setPhoto();
                // Setting code_camera after show() still works, because it is read only by the
                // later dialog item and activity result callbacks, which run after this method
                // returns.
                code_camera = 1;
            }
            break;
        case R.id.person_info_unincon:
            if (isME) {
                setPhoto();
                code_camera = 0;
            } else if (userbean != null) {
                // On someone else's profile, once it has loaded, tapping the avatar opens
                // messaging with that member instead of a photo picker.
                Intent intent = new Intent(getActivity(), PersonMessageAct.class);
                intent.putExtra("Member_id", UserID);
                intent.putExtra("phone", userbean.getMobile());
                intent.putExtra("menber_name", userbean.getMember_name());
                startActivity(intent);
            }
            break;
        default:
            break;
        }
    }

    /**
     * @MethodName : initDatas
     * @Description : 初始化数据
     */
    private void initDatas() {
    	// A cached avatar is shown with rounded corners; otherwise it is fetched with memory cache
    	// off, file cache on and a target width of 100, and the callback falls back to the default
    	// avatar drawable when no bitmap arrives.
    	Bitmap preset = aq.getCachedImage(userbean.getAvatar());
    	if(preset != null){
    		ImageOptions op = new ImageOptions();
    		op.round = 2;
    		aq.id(R.id.person_info_unincon).image(userbean.getAvatar(), op);
    	}else{
    		aq.id(R.id.person_info_unincon).image(userbean.getAvatar(), false, true, 100, 0, new BitmapAjaxCallback() {
    			 @Override
    	        protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
    	            if (bm != null) {
    	                iv.setImageBitmap(bm);
    	            } else {
    	                iv.setImageResource(R.drawable.user_default_avator);
    	            }
    	        }
    	    });
    	}      
        // Background loads at target width 500 with the default background drawable as the
        // fallback image.
        aq.id(R.id.title_imagebag).image(userbean.getBackground_images(),false,true,500,R.drawable.default_personal_bg);
        setTitle(userbean.getMember_name());
        aq.id(R.id.person_info_account_text).text(userbean.getAccount());
        aq.id(R.id.integration).getTextView().setText(userbean.getScore());
        aq.id(R.id.rank).getTextView().setText(getString(R.string.person_rank) + ":" + userbean.getExp());
        aq.id(R.id.person_info_untext).getTextView().setText(userbean.getDetails());
        aq.id(R.id.person_info_nick_text).getTextView().setText(userbean.getNickname());
        aq.id(R.id.person_info_dp_text).getTextView().setText(userbean.getDepartment_name());
        aq.id(R.id.person_info_post_text).getTextView().setText(userbean.getPosition_name());
        // Keeps only the text after the first five characters, for example "1990-05-17" becomes
        // "05-17"; null or short values are shown unchanged.
        String birsthday = userbean.getBirthday();
        if(birsthday!=null&&birsthday.length()>5){
        	birsthday = birsthday.substring(5);
        }
        aq.id(R.id.person_info_birthday_text).text(birsthday);

        // Only the string "1" shows 女, and anything else, including null, shows 男.
        if ("1".equals(userbean.getSex())) {
            aq.id(R.id.person_info_sex_text).getTextView().setText("女");
        } else {
            aq.id(R.id.person_info_sex_text).getTextView().setText("男");
        }
        aq.id(R.id.person_info_email_text).text(userbean.getEmail());
        aq.id(R.id.person_info_mobile_text).text(userbean.getMobile());
        // Tapping the mobile number opens the dialer prefilled with it; ACTION_DIAL lets the user
        // confirm before any call is placed.
        aq.id(R.id.person_info_mobile_text).clicked(new View.OnClickListener() {

        					@Override
        					public void onClick(View v) {
        						Intent intent = new Intent();
        						intent.setAction(Intent.ACTION_DIAL);
        						intent.setData(Uri.parse("tel:" + userbean.getMobile()));
        						startActivity(intent);
        					}
        				});
        // Same as the mobile field but for the phone value; userbean is read when the tap happens,
        // not when the listener is attached.
        aq.id(R.id.person_info_phone_text).clicked(new View.OnClickListener() {

        					@Override
        					public void onClick(View v) {
        						Intent intent = new Intent();
        						intent.setAction(Intent.ACTION_DIAL);
        						intent.setData(Uri.parse("tel:" + userbean.getPhone()));
        						startActivity(intent);
        					}
        				});
        aq.id(R.id.person_info_phone_text).getTextView().setText(userbean.getPhone());
        // A QQ value of "0" is shown as empty text.
        aq.id(R.id.person_info_qq_text).getTextView().setText(userbean.getQq().equals("0")?"":userbean.getQq());
        aq.id(R.id.person_info_weibo_text).getTextView().setText(userbean.getWeibo());
        aq.id(R.id.person_info_weixin_text).getTextView().setText(userbean.getWeixin());
    }

    private void setPhoto() {
        // Item positions map by order: 0 local gallery, 1 camera, 2 built-in icon screen, 3
        // cancel, which falls through to dismiss only.
        String[] items = { "本地相册", "拍照", "系统相册", "取消" };

        if (listDialog == null) {

            listDialog = new ListItemDialog(getActivity());
            listDialog.setTitle("选择头像");
            listDialog.setItems(items, new AdapterView.OnItemClickListener() {

                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        if (position == 0) {
                                            //本地相册
                                            if(ScardFold_Util.getSdcard_path("") == null){
                                            	// When ScardFold_Util returns a null path a toast is
                                            	// shown, and the return skips the dismiss below, so
                                            	// the dialog stays open.
                                            	Toast.makeText(getBaseContext(), R.string.toas_public_sdcard_null, Toast.LENGTH_SHORT).show();
                                            	return;
                                            }
                                            // Picks any image from external media; the Uri comes
                                            // back under GALLEY and goes straight to cropping.
                                            Intent intent = new Intent(Intent.ACTION_PICK, null);
                                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                            startActivityForResult(intent, GALLEY);
                                        } else if (position == 1) {
                                            //照相
                                            if(ScardFold_Util.getSdcard_path("") == null){
                                            	Toast.makeText(getBaseContext(), R.string.toas_public_sdcard_null, Toast.LENGTH_SHORT).show();
                                            	return;
                                            }
                                            // No EXTRA_OUTPUT is given, so the camera answers
                                            // either with a content Uri or with a thumbnail bitmap
                                            // in the extras; both cases are handled in the CAMERA
                                            // branch.
                                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                            startActivityForResult(intent, CAMERA);
                                        } else if (position == 2) {
                                            // 打开系统相册
                                            Intent intent = new Intent();
                                            // Opens UerIconAct with BgType set to the current
                                            // target; its OK result skips cropping and goes
                                            // straight to upload and redraw.
                                            intent.setClass(PersonInfoAct.this, UerIconAct.class);
                                            intent.putExtra("BgType", code_camera);
                                            startActivityForResult(intent, UserInternetIcon);
                                        }
                                        listDialog.dismiss();
                                    }
                                });
        }

        listDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 相册
        if (requestCode == GALLEY) {
            if (resultCode == Activity.RESULT_OK) {
                // Gallery images are always cropped before use.
                Uri uri = data.getData();
                startPhotoZoom(uri);
            }
        }
        // 相机
        else if (requestCode == CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
            	// A returned Uri is resolved through the MediaStore DATA column to a file path, so
            	// the crop gets a plain file Uri.
            	Uri selectedImage = data.getData();

            	if (selectedImage != null) {
            		String[] filePathColumn = { MediaStore.Images.Media.DATA };
            		Cursor cursor = this.getContentResolver().query(selectedImage,
            				filePathColumn, null, null, null);
            		cursor.moveToFirst();

            		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            		String picturePath = cursor.getString(columnIndex);
            		cursor.close();
            		
            		startPhotoZoom(Uri.fromFile(new File(picturePath)));
            	} else {
            		// No Uri: the thumbnail bitmap in extras "data" is written to pic_cake.jpg in
            		// the image folder as JPEG at quality 90, and that file is then cropped.
            		Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                    File filedir = new File(ScardFold_Util.getSdcard_path(ScardFold_Util.imagecake));
                    File file = new File(filedir, "pic_cake.jpg");
                    try {
                        file.createNewFile();
                        FileOutputStream fout = new FileOutputStream(file);

                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
                        fout.flush();
                        fout.close();
                        startPhotoZoom(Uri.fromFile(file));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            	}
            }
        }
        // 裁剪
        else if (requestCode == CUTOUT) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The cropped bitmap arrives inline in extras "data" because startPhotoZoom asked
                // for return-data.
                Bitmap photo = data.getExtras().getParcelable("data");
                String picName = null;
                // Avatar goes to useravatar.jpg and background to userbg.jpg, and the full path is
                // stored in GlobalVar.UserInfo, where setImgaes and updateBgIcon read it.
                if (code_camera == 0) {
                    picName = "useravatar.jpg";
                    GlobalVar.UserInfo.avatar = ScardFold_Util.getSdcard_path(ScardFold_Util.imagecake) + picName;
                } else {
                    picName = "userbg.jpg";
                    GlobalVar.UserInfo.backgroud = ScardFold_Util.getSdcard_path(ScardFold_Util.imagecake) + picName;
                }
                File myCaptureFile = new File(ScardFold_Util.getSdcard_path(ScardFold_Util.imagecake), picName);

                try {
                    myCaptureFile.createNewFile();
                    BufferedOutputStream bos;
                    bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
                    // Written as PNG whatever the file extension; PNG output ignores the quality
                    // argument.
                    photo.compress(Bitmap.CompressFormat.PNG, 90, bos);
                    bos.flush();
                    bos.close();
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                	Toast.makeText(getBaseContext(), R.string.toas_public_sdcard_null, Toast.LENGTH_LONG).show();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                // The upload is asynchronous, so setImgaes shows the new image at once, and only a
                // failed upload later swaps in the default drawable.
                updateBgIcon();
                setImgaes();
            }
        }

        else if (requestCode == UserInternetIcon) {
            if (resultCode == Activity.RESULT_OK) {
                // No crop or save happens here; upload and redraw use whatever path
                // GlobalVar.UserInfo holds at this point.
                updateBgIcon();
                setImgaes();
            }
        }
    }

    private void setImgaes() {
        // A path starting with "/" is treated as a local file and decoded directly. Anything
        // else is treated as a URL. For the avatar, that URL is only shown if it is already in
        // AQuery's cache.
        if (GlobalVar.UserInfo.avatar.startsWith("/")) {
            aq.id(R.id.person_info_unincon).getImageView()
                    .setImageBitmap(BitmapFactory.decodeFile(GlobalVar.UserInfo.avatar));
        } else {
            Bitmap preset = aq.getCachedImage(GlobalVar.UserInfo.avatar);
            if (preset != null) {
            	aq.id(R.id.person_info_unincon).getImageView().setImageBitmap(preset);
            }
        }
        if (GlobalVar.UserInfo.backgroud.startsWith("/")) {
            aq.id(R.id.title_imagebag).getImageView()
                    .setImageBitmap(BitmapFactory.decodeFile(GlobalVar.UserInfo.backgroud));
        } else {
            // Background URLs go through AQuery with memory cache off and file cache on, so the
            // picture is always requested instead of reusing an in-memory copy.
            aq.id(R.id.title_imagebag).image(GlobalVar.UserInfo.backgroud,false,true);
        }
    }

    // 添加头像区域
    public void startPhotoZoom(Uri uri) {
        // Requests the system crop activity for the given image; its result returns under CUTOUT.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");

        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        if (code_camera == 1) {
            // Background crop is 2:1 and output at 500x250 pixels.
            intent.putExtra("aspectX", 2);
            intent.putExtra("aspectY", 1);
            // outputX,outputY 是剪裁图片的宽高
            intent.putExtra("outputX", 500);
            intent.putExtra("outputY", 250);
        } else if (code_camera == 0) {
            // Avatar crop is square and output at 100x100 pixels.
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            // outputX,outputY 是剪裁图片的宽高
            intent.putExtra("outputX", 100);
            intent.putExtra("outputY", 100);
        }
        // Asks for the cropped bitmap in the result extras rather than a file, which the CUTOUT
        // branch relies on.
        intent.putExtra("return-data", true);
        startActivityForResult(intent, CUTOUT);
    }

    /**
     * @MethodName : updateBgIcon
     * @Description : 更新头像或背景图标
     */
    private void updateBgIcon() {

        String API_URL = "";
        Map<String, Object> params = new HashMap<String, Object>();
        // Every request carries the login token and source "2".
        params.put("token", Login_util.getInstance().getToken(getActivity()));
        params.put("source", "2");

        // The avatar test differs from the background test: an avatar path not starting with
        // "http", for example a stored local file path, is sent as a File under imageData, and an
        // "http..." value is sent as imageUrl. A File value makes AQuery send the request as a
        // multipart upload.
        if (code_camera == 0) {
            API_URL = "https://www.checkin-service.example/api/settings/avatar";
            if (!GlobalVar.UserInfo.avatar.startsWith("http")) {
                params.put("imageData", new File(GlobalVar.UserInfo.avatar));
            } else {
                params.put("imageUrl", GlobalVar.UserInfo.avatar);
            }
        } else {
            // Background endpoint; the same token and source parameters are sent.
            API_URL = "https://www.checkin-service.example/api/settings/background";
            // For the background, a path starting with "/" is a local file, matching the test in
            // setImgaes().
            if (GlobalVar.UserInfo.backgroud.startsWith("/")) {
                params.put("imageData", new File(GlobalVar.UserInfo.backgroud));
            } else {
                params.put("imageUrl", GlobalVar.UserInfo.backgroud);
            }
        }

        aq.ajax(API_URL, params, String.class, new AjaxCallback<String>() {
                    @Override
                    public void callback(String url, String object_str, AjaxStatus status) {
                        JSONObject object;
                        // A null body means the request failed; a toast is shown and the edited
                        // view is reset to its default drawable.
                        if (object_str == null) {
                        	Toast.makeText(PersonInfoAct.this, R.string.toas_person_incon_bg_false, Toast.LENGTH_SHORT).show();
            				if (code_camera == 0) {
                                aq.id(R.id.person_info_unincon).getImageView().setImageResource(R.drawable.user_default_avator);
                            } else {
                                aq.id(R.id.title_imagebag).getImageView().setBackgroundResource(R.drawable.default_personal_bg);
                            }
            			} else {
            				try {
            					// Logs the raw response at error level before parsing.
            					Log.e("======updateAvatar=========", object_str);
            					try {
            						object = new JSONObject(object_str);
            					} catch (JSONException e) {
            						// 响应可能带有前导字符，去掉首字符后重试
            						object = new JSONObject((object_str).substring(1));
            					}
            					// Only a non-zero code counts as failure and triggers the same
            					// fallback as a null body; code 0 leaves the new image in place.
            					if (object.getInt("code") != 0) {
            						Toast.makeText(getApplicationContext(), R.string.toas_person_incon_bg_false, Toast.LENGTH_SHORT)
            								.show();
            						if (code_camera == 0) {
                                        aq.id(R.id.person_info_unincon).getImageView().setImageResource(R.drawable.user_default_avator);
                                    } else {
                                        aq.id(R.id.title_imagebag).getImageView().setBackgroundResource(R.drawable.default_personal_bg);
                                    }
            					}
            				} catch (JSONException e) {
            					e.printStackTrace();
            				}
            			}
                    }
                });
    }
    
    /**
     * @MethodName : getUserInfo
     * @Description : 获取用户信息
     */
    private void getUserInfo() {
        // Fetches one member's profile by id for the read-only view.
        String API_URL = "https://www.checkin-service.example/api/member/getUserInfo";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", Login_util.getInstance().getToken(getActivity()));
        params.put("source", "2");
        params.put("member_id", UserID);

        aq.ajax(API_URL, params, String.class, new AjaxCallback<String>() {
                    @Override
                    public void callback(String url, String object_str, AjaxStatus status) {
                    	
                        JSONObject object;
                        // On a connection failure userbean stays null, so the views stay unfilled
                        // and the avatar tap does nothing.
                        if (object_str == null) {
                            Toast.makeText(PersonInfoAct.this, R.string.toast_public_connecterror, Toast.LENGTH_SHORT).show();
                        } else {
                        	Log.i("GET_USERINFO", object_str.toString());
                            try {
                            	try {
            						object = new JSONObject(object_str);
            					} catch (JSONException e) {
            						// 响应可能带有前导字符，去掉首字符后重试
            						object = new JSONObject((object_str).substring(1));
            					}
                                // On a non-zero code the toast is shown but the method goes on;
                                // since userbean is still null on this path, the check below
                                // returns before anything is drawn.
                                if (object.getInt("code") != 0) {
                                	Toast.makeText(PersonInfoAct.this, R.string.toas_person_incon_bg_false, Toast.LENGTH_SHORT).show();
                                }else{
                                	Gson gson = new Gson();
                                    // The "data" field is parsed by Gson straight into User_Info.
                                    userbean = gson.fromJson(object.getString("data"), User_Info.class);
                                }
                                if (userbean == null) {
                                    return;
                                }
                                if(!userbean.getAvatar().contains("http")){
                                	userbean.setAvatar("http://www.checkin-service.example/"+userbean.getAvatar());
                                }
                                if(!userbean.getBackground_images().contains("http")){
                                	userbean.setBackground_images("http://www.checkin-service.example/"+userbean.getBackground_images());
                                }
                                // Views are filled only after both image paths are normalised, so
                                // initDatas always gets loadable URLs on this path.
                                initDatas();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }
}
