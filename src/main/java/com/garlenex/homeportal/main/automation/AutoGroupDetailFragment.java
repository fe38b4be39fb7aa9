/*
 * Shows one automation group's detail screen, with its name, its background picture and its
 * automation list, and lets the user rename the group or replace its picture. The group is chosen
 * by the "position" argument, and every lookup and change goes through the shared Group singleton
 * using that index or the group ID it maps to. A new picture comes either from the camera, which
 * writes into a temporary file exposed through a FileProvider URI, or from a gallery pick. Both
 * results arrive in onActivityResult, which scales the bitmap, shows it, caches it in Group and
 * uploads it as a JPEG multipart request. The temporary photo path is state shared by
 * createImageFile, onActivityResult and deleteTempPhotoFile.
 */
package com.garlenex.homeportal.main.automation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.component.MessageDialog;
import com.garlenex.homeportal.main.component.GroupPhotoCacher;
import com.garlenex.homeportal.main.component.VolleyMultipartRequest;
import com.garlenex.homeportal.main.component.VolleySingleton;
import com.garlenex.homeportal.main.data.Resource;
import com.garlenex.homeportal.main.group.Group;
import com.garlenex.homeportal.parser.auth.LoginToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoGroupDetailFragment extends Fragment{
	private View rootView;
	/**
	 * Set in onCreateView, so getInstance returns the fragment whose view was created most
	 * recently, or null before any view exists.
	 */
	private static AutoGroupDetailFragment mInstance;
	private AutoMainAdapter autoMainAdapter;
	
	private ListView listView;

	private TextView groupName;
	private EditText editAddGroup;
	/**
	 * Content URI of the pending camera file; on API 20 and below it is also needed later to
	 * revoke the permissions granted for it.
	 */
	private Uri mFileProviderCameraImageURI;
	/**
	 * Absolute path of the current camera temp file, or "" when there is none; deleteTempPhotoFile
	 * checks for "" to tell the two apart.
	 */
	private String mCurrentPhotoPath;
	private ImageView groupBg, camera;
	private JSONArray rules;
	
	/**
	 * Request codes that onActivityResult uses to tell a camera result (0) from a gallery result
	 * (1).
	 */
	protected final int CAMERA_REQUEST = 0;
	protected final int GALLERY_PICTURE = 1;
	
	public static AutoGroupDetailFragment getInstance() {
		return mInstance;
	}
	/**
	 * Index into the Group singleton; it stays 0 when the fragment has no arguments or the
	 * "position" key is absent.
	 */
	private int groupPos = 0;
	
	 public int getGroupPos() {
	     return groupPos;
	 }
	 private AlertDialog addGroupDialog = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView =
			inflater.inflate(R.layout.auto_group_detail_fragment, container, false);
		mInstance = this;
		Bundle data = getArguments();
		if(data != null){
			groupPos = data.getInt("position");
		}
		
		mCurrentPhotoPath="";
		
		listView = (ListView) rootView.findViewById(R.id.lv_ha);
		
		if(listView != null){
			// The adapter gets the group's ID, not its index, so the list shows that group's
			// automations.
			autoMainAdapter = new AutoMainAdapter(getActivity(), getActivity(), true, Group.getInstance().getGroupID(groupPos));
			listView.setAdapter(autoMainAdapter);
			
			listView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				}
			});

		}

		camera = (ImageView) rootView.findViewById(R.id.group_camera);
		if(camera != null){
			setupCameraButton();
		}

		groupBg = (ImageView) rootView.findViewById(R.id.group_pic);
		if(groupBg != null){
			// A null cached bitmap means the picture has not been loaded yet, so it is downloaded
			// from the group's URL instead.
			if(Group.getInstance().getGroupImage(groupPos) == null){
				new AutoGroupsFragment.DownloadImageTask(groupBg).execute(Group.getInstance().getGroupImageURL(groupPos));
			}else{
				groupBg.setImageBitmap(Group.getInstance().getGroupImage(groupPos));
			}
		}	
		
		groupName = (TextView) rootView.findViewById(R.id.group_name);
		if(groupName != null){
			groupName.setText(Group.getInstance().getGroupName(groupPos));
		}	
		
		View editGroupName = rootView.findViewById(R.id.edit_group_name);
		if(editGroupName != null){
			editGroupName.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(v != null){
						showModifyGroupNameDialog();
					}
				}
			});
		}

		LinearLayout back = (LinearLayout) rootView.findViewById(R.id.layoutBack);
		if(back != null){
			back.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// Going back swaps the automation group list into the same container under the
					// "automation" tag, rather than popping the back stack.
					AutoGroupsFragment autoGroupsFragment = new AutoGroupsFragment();

					FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
					mFragmentManager.beginTransaction()
					.replace(R.id.realtabcontent, autoGroupsFragment, "automation")
					.commit();
				}
			});
		}
		
		Button slidingButton = (Button) rootView.findViewById(R.id.slidingButton);
		// The drawer button uses the listener shared by MainPagerActivity, so the menu opens the
		// same way as from other screens.
		slidingButton.setOnClickListener(MainPagerActivity.getMenuDrawerOnClickListener());
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void showModifyGroupNameDialog(){
        // The dialog is built once and reused, so reopening it keeps whatever text the user last
        // typed.
        if(addGroupDialog == null){
            View convertView = getActivity().getLayoutInflater().inflate(R.layout.change_group_name_dialog, null);
            
            if (addGroupDialog != null && addGroupDialog.isShowing())
                addGroupDialog.cancel();
            
            addGroupDialog = new AlertDialog.Builder(getActivity())
            .setPositiveButton(getActivity().getResources().getString(R.string.trans_001_common_ok),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if(editAddGroup != null){
                            if(!editAddGroup.getText().toString().equals("")){
                            	// An empty name is ignored; otherwise the rename is sent through
                            	// Group by ID and the header label is updated to the same text.
                            	Group.getInstance().changeGroupName(Group.getInstance().getGroupID(groupPos), editAddGroup.getText().toString());
                            	groupName.setText(editAddGroup.getText().toString());
                            }
                        }


                    }
                })
            .setNegativeButton(getActivity().getResources().getString(R.string.trans_001_common_cancel),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        
                    }
                }).setView(convertView).create();
            
            addGroupDialog.show();
            
            // The EditText is looked up on the inflated view passed to setView, so the OK handler
            // above can read it on every later showing.
            editAddGroup = (EditText)convertView.findViewById(R.id.edit_add_group);
        }else{
            addGroupDialog.show();
        }
    }
	
	private void setupCameraButton() {
		camera.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				
				 //check is camera available
				final CharSequence[] capture = {
						getString(R.string.trans_001_common_take_a_photo),
						getString(R.string.trans_001_common_gallery)
				};

				final CharSequence[] galleryOnly = {
						getString(R.string.trans_001_common_gallery)
				};
				
				// The list offered depends on the camera feature, so the item index means
				// different things: with a camera 0 is take-a-photo and 1 is gallery, without one
				// 0 is gallery.
				if(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
					new AlertDialog.Builder(getActivity()).setItems(capture, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							switch (i) {
							case 0:
								dispatchTakePictureIntent();
								break;

							case 1:
								sendGalleryIntent();
								break;
							}
						}
					}).show();
				}else{
					new AlertDialog.Builder(getActivity()).setItems(galleryOnly, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							switch (i) {
							case 0:
								sendGalleryIntent();
								break;
							}
						}
					}).show();
				}
			}
		});
	}

	private void sendGalleryIntent() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// The chooser result comes back to onActivityResult under GALLERY_PICTURE, carrying the
		// picked image's URI in getData().
		startActivityForResult(Intent.createChooser(intent, ""), GALLERY_PICTURE);
	}

	private void dispatchTakePictureIntent() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				photoFile = createImageFile();
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			// Continue only if the File was successfully created
			if (photoFile != null) {
				// getUriForFile only works if this authority string matches a FileProvider the app
				// declares; the camera app writes the photo through this URI rather than a raw
				// file path.
				mFileProviderCameraImageURI = FileProvider.getUriForFile(getActivity(), "com.garlenex.homeportal.tw.fileprovider", photoFile);

				// On API 20 and below, read and write access is granted to each package that can
				// handle the capture intent; onActivityResult revokes it after a successful
				// capture.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
					// Older versions need the URI permission granted to every camera app explicitly
					List<ResolveInfo> resolvedIntentActivities = getActivity().getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
					for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
						String packageName = resolvedIntentInfo.activityInfo.packageName;
						getActivity().grantUriPermission(packageName, mFileProviderCameraImageURI, (Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION));
					}
				}

				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mFileProviderCameraImageURI);
				startActivityForResult(takePictureIntent, CAMERA_REQUEST);

			}
		}
	}

	/* Checks if external storage is available for read and write */
	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; a read-only mount also returns false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	private File createImageFile() throws IOException {
		// Create an image file name
		if (!isExternalStorageWritable()) {
			return null;
		} else {
			// The name prefix has the form JPEG_yyyyMMdd_HHmmss_, and createTempFile adds random
			// digits plus ".jpg", so two captures in the same second still get distinct files.
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			String imageFileName = "JPEG_" + timeStamp + "_";
			File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			File image = File.createTempFile(imageFileName /* prefix */, ".jpg" /* suffix */, storageDir /* directory */
			);

			// Any earlier leftover capture file is deleted before the new path is stored, so only
			// the newest temp file stays tracked.
			deleteTempPhotoFile();
			mCurrentPhotoPath = image.getAbsolutePath();

			return image;
		}
	}

	private void deleteTempPhotoFile() {
		if (!mCurrentPhotoPath.equals("")) {
			File previousTempPhoto = new File(mCurrentPhotoPath);
			if (previousTempPhoto != null) {
				previousTempPhoto.delete();
				mCurrentPhotoPath = "";
			}
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		if (reqCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
			// Permissions are revoked only on this success branch, matching the grant made before
			// launching the camera.
			if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
				getActivity().revokeUriPermission(mFileProviderCameraImageURI, (Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION));
			}

			Bitmap image = null;
			try {
				// The camera app has written the full image to the temp file; decode failures are
				// swallowed and just leave image null.
				image = BitmapFactory.decodeFile(mCurrentPhotoPath);
			} catch (Exception ex) {
			}

			if (image != null) {
				// The same scaled bitmap is shown, cached in Group and uploaded, so all three stay
				// consistent.
				Bitmap b = GroupPhotoCacher.scaleBitmap(image);
				groupBg.setImageBitmap(b);
				Group.getInstance().setGroupImage(groupPos, b);
				uploadImage(b);
			}
		} else if (reqCode == GALLERY_PICTURE && resultCode == Activity.RESULT_OK && data != null) {
			if (data.getData() != null) {
				Uri selectedImage = data.getData();
				Bitmap bitmap = null;
				try {
					// A read failure for the picked URI is caught below and the picture is left
					// unchanged.
					bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImage);

					if (bitmap != null) {
						Bitmap b = GroupPhotoCacher.scaleBitmap(bitmap);
						groupBg.setImageBitmap(b);
						Group.getInstance().setGroupImage(groupPos, b);
						uploadImage(b);
					}
				} catch (IOException e) {

				}
			}
		}

		// Runs for every result, including a cancelled camera shot, so the temp file never
		// outlives the request; after a gallery pick the path is usually "" and this does nothing.
		deleteTempPhotoFile();
	}
	//upload group image
		private void uploadImage(final Bitmap bitmap){     
	        // The login token travels as a "token" header on the multipart request.
	        Map<String, String> headers =new HashMap<String, String>();
	        headers.put("token", LoginToken.getInstance().getToken());
	        
			// The target URL is the base URL plus "group/image/" and the group ID; for example, ID
			// 7 gives base + "group/image/7".
			String UPLOAD_URL = Resource.getString(R.string.base_url) + "group/image/" + Group.getInstance().getGroupID(groupPos);
			VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(UPLOAD_URL, headers, new Response.Listener<NetworkResponse>(){
				@Override
				public void onResponse(NetworkResponse response) {
					// The body is decoded with the platform default charset before parsing as
					// JSON.
					String resultResponse = new String(response.data);
					// A refused upload is told as the app's tasks tell theirs.
					try {
						JSONObject result = new JSONObject(resultResponse);
						// optBoolean yields false when "result" is missing, so a reply without it
						// is treated as refused; code falls back to -1 and message to an empty
						// string.
						if (!result.optBoolean("result"))
							MainPagerActivity.getOnTaskStatusListener().onTaskCompleted(false, result.optInt("code", -1), result.optString("message"));
					} catch (JSONException e) {
						// A reply that is not JSON is reported as the server not responding.
						MessageDialog.show(R.string.trans_001_common_server_not_respond);
					}
				}
			}, new Response.ErrorListener() {
	            @Override
	            public void onErrorResponse(VolleyError error) {
	                String err = error.toString();
	                // Any Volley failure, such as a timeout or an HTTP error status, shows the
	                // generic connection error.
	                MessageDialog.show(R.string.trans_003_panel_error_connection);
	            }
	        }) {

	            @Override
	            protected Map<String, DataPart> getByteData() {
	                Map<String, DataPart> params = new HashMap<>();
	                // getByteData is called when the request body is built, so the JPEG
	                // compression happens then, under the form field "group_img" with a fixed file
	                // name.
	                params.put("group_img", new DataPart("file_avatar.jpg",getFileDataFromBitmap(bitmap) , "image/jpeg"));
	                
	                return params;
	            }
	        };
	        
	        // The request is queued on the app-wide Volley queue; the response listeners run later
	        // and may fire after this fragment has left the screen.
	        VolleySingleton.getInstance(getActivity()).addToRequestQueue(multipartRequest);
	    }
	 
	    /*
	     * Returns the given bitmap as JPEG data with 80% quality
	     * to be sent to the server
	     * */
	    private byte[] getFileDataFromBitmap(Bitmap bitmap) {
	        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	        // Quality 80 trades size for detail; the stream is in memory only, so nothing needs
	        // closing.
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
	        return byteArrayOutputStream.toByteArray();
	    }
	   
}
