/*
 * Shows a full-screen block page for an app, a video file or a site named by the launching Intent,
 * and forces the blocked package out of the foreground. onCreate hands off to processBlockRequest,
 * which reads the extras and fills the view for the block type. If the blocked package is not this
 * app, it also starts a thread that force-kills that package. The user can delete a blocked video
 * file through a confirm dialog or close the page. onPause and the close button both end in
 * finish, which kills the package's background processes, sends the user home and asks
 * ServiceClass to clear its last site URL.
 */
package com.zenrarex.xkguard.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrarex.xk.commonlib.xkUtil;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.commonlib.jaredrummler.ProcessManagerUtil;
import com.zenrarex.xkguard.service.ServiceClass;
import com.zenrarex.xkguard.ui.dialog.xkSafeDialog;
import com.zenrarex.xkguard.xkMan;

import java.io.File;

public class Activity_Block extends Activity implements View.OnClickListener
{
    //차단 타입
    //1000: app  2000/2001: video  3000: site

    private int blockType;
    /**
     * Full path of the blocked video; it is set only for types 2000 and 2001 and is what the
     * delete button removes.
     */
    private String blockPath = "";
    private String packageName = "";
    /**
     * Stays false when BlockType is none of 1000, 2000, 2001 or 3000, and then no kill thread is
     * started.
     */
    private boolean blocked = false; //실제 캡쳐 되었는지 확인

    /**
     * Cleared either by the thread itself when its work ends or by onPause after interrupting it.
     */
    private Thread killThread = null;

    /**
     * True from the kill thread's start until its run ends; while it is true, the close button
     * refuses to close a site block page.
     */
    private boolean killing = false;

    public Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 303:
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block);

        // Android 8.0 exactly gets an unspecified orientation; every other version is locked to
        // portrait.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //---------------------------------------------
        //전달 받은 차단 요청을 처리한다
        //---------------------------------------------
        processBlockRequest();

    }

    private void processBlockRequest()
    {
        Intent intent = getIntent();
        String blockContent = intent.getStringExtra("BlockContent");
        // A missing BlockType defaults to 1000, the app block layout.
        blockType = intent.getIntExtra("BlockType", 1000);
        packageName = intent.getStringExtra("PackageName");

        // The extras are removed once read, so any later read of this Intent finds none of them.
        intent.removeExtra("BlockContent");
        intent.removeExtra("BlockType");
        intent.removeExtra("PackageName");

        ImageView imgBlockMsg = findViewById(R.id.imgBlockMsg);
        ImageView imgBlock = findViewById(R.id.imgBlock);

        findViewById(R.id.btnClose).setOnClickListener(this);

        // Type 1000: the content is a package name, shown by its label and icon.
        if (blockType == 1000)
        {
            if (blockContent != null)
            {
                String label = xkMan.GetPackageNameToLabelName(blockContent);
                ((TextView) findViewById(R.id.txtBlockContent)).setText(label);
            }
            else
            {
                ((TextView) findViewById(R.id.txtBlockContent)).setText("");
            }

            // getAppIcon returns null when blockContent is null or the package can't be found,
            // which leaves the image empty.
            imgBlock.setImageBitmap(getAppIcon(blockContent));

            imgBlockMsg.setImageResource(R.drawable.text_blockpage_app);

            blocked = true;
        }
        else if (blockType == 2000 || blockType == 2001)
        {
            // Video types show the delete button and terms, and they hide the left and right
            // layouts until a deletion succeeds.
            findViewById(R.id.btnDel).setOnClickListener(this);
            ((Button) findViewById(R.id.btnDel)).setVisibility(View.VISIBLE);

            findViewById(R.id.layout_terms).setVisibility(View.VISIBLE);

            findViewById(R.id.layoutLeft).setVisibility(View.GONE);
            findViewById(R.id.layoutRight).setVisibility(View.GONE);


            if (blockContent != null)
            {
                blockPath = blockContent;
                ((TextView) findViewById(R.id.txtBlockContent)).setText(blockContent.substring(blockContent.lastIndexOf("/") + 1));
            }

            // 2001 uses the second video image pair; 2000 uses the first.
            if (blockType == 2001)
            {
                imgBlock.setImageResource(R.drawable.img_blockpage_video02);
                imgBlockMsg.setImageResource(R.drawable.text_blockpage_video02);
            }
            else
            {
                imgBlock.setImageResource(R.drawable.img_blockpage_video);
                imgBlockMsg.setImageResource(R.drawable.text_blockpage_video);
            }

            blocked = true;
        }
        else if (blockType == 3000)
        {
            // Type 3000: the content is shown unchanged.
            if (blockContent != null)
                ((TextView) findViewById(R.id.txtBlockContent)).setText(blockContent);
            else
                ((TextView) findViewById(R.id.txtBlockContent)).setText("");

            imgBlock.setImageResource(R.drawable.img_blockpage_site);

            imgBlockMsg.setImageResource(R.drawable.text_blockpage_site);

            blocked = true;
        }

        // If packageName is null, equals returns false, so the thread still starts but skips the
        // kill because of its own null check. Equality with this app's package prevents the page
        // from killing its own process.
        if (blocked && !getPackageName().equals(packageName))
        {
            killing = true;
            killThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (packageName != null && packageName.length() > 0)
                    {
                        // The kill runs on this background thread rather than the UI thread and
                        // uses the context from xkMan.
                        ProcessManagerUtil.getInstance().killPackageForce(xkMan.GetContext(), packageName, 10);
                    }

                    // The thread clears its own reference and the killing flag, which lets the
                    // close button close a site block page again.
                    killThread = null;
                    killing = false;
                }
            });
            killThread.start();
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.btnDel)
        {
            // Uses the same last-segment extraction as the label, so the confirmation names just
            // the file.
            String strFile = blockPath.substring(blockPath.lastIndexOf("/") + 1);
            String msg = String.format(getString(R.string.Block_DEL_MSG), strFile);

            // Deletion runs only in the setNegativeButton listener; the SetPositiveButton listener
            // just dismisses the dialog.
            new xkSafeDialog.Builder(this).SetMessage(msg)
                    .SetPositiveButton(R.string.Block_DEL_NO, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })

                    .setNegativeButton(R.string.Block_DLE_YES, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {
                                File delFile = new File(blockPath);
                                // File.delete reports failure by returning false, so the failure
                                // branch keeps the delete button shown and the side layouts
                                // hidden.
                                if (!delFile.delete())
                                {
                                    xkMan.ShowToast(getString(R.string.BlockMovie_DeleteFail));

                                    ((Button) findViewById(R.id.btnDel)).setVisibility(View.VISIBLE);
                                    findViewById(R.id.layoutLeft).setVisibility(View.GONE);
                                    findViewById(R.id.layoutRight).setVisibility(View.GONE);
                                }
                                else
                                {
                                    xkMan.ShowToast(getString(R.string.BlockMovie_DeleteSuccess));

                                    ((Button) findViewById(R.id.btnDel)).setVisibility(View.GONE);
                                    findViewById(R.id.layoutLeft).setVisibility(View.VISIBLE);
                                    findViewById(R.id.layoutRight).setVisibility(View.VISIBLE);

                                    // Asks the media scanner to rescan the deleted path so media
                                    // listings stop showing the file.
                                    xkMan.GetContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + blockPath)));
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            // The dialog is dismissed in every outcome, including an exception
                            // from the delete.
                            dialog.dismiss();
                        }
                    })

                    .SetCancelable(false).Show();

        }
        else if (v.getId() == R.id.btnClose)
        {
            // A site block can't be closed while the kill thread is still running; the user is
            // asked to exit the browser instead.
            if (blockType == 3000)
            {
                if (!killing)
                    finish();
                else
                    xkMan.ShowToast(getString(R.string.Block_Try_ExitBrowser));
            }
            else
            {
                finish();
            }
        }
    }

    /**
     * Draws the package's icon drawable onto a new ARGB_8888 bitmap of its intrinsic size. Any
     * Throwable is swallowed and null is returned. Examples are a missing package, a null name, or
     * a drawable with no intrinsic size, since -1 makes createBitmap throw.
     */
    private Bitmap getAppIcon(String strPackageName)
    {
        Bitmap bitmapPkgIcon = null;
        try
        {
            Drawable ic = xkMan.GetContext().getPackageManager().getApplicationIcon(strPackageName);
            bitmapPkgIcon = Bitmap.createBitmap(ic.getIntrinsicWidth(), ic.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmapPkgIcon);
            ic.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            ic.draw(canvas);
        }
        catch (Throwable e)
        {

        }
        return bitmapPkgIcon;
    }

    @Override
    protected void onPause()
    {
        // Interrupting only signals the kill thread; the killing flag is not reset here.
        if (killThread != null)
        {
            killThread.interrupt();
            killThread = null;
        }
        // Finishing on pause ends the block page as soon as it loses the foreground, so it does
        // not stay in the back stack.
        finish();
        super.onPause();
    }

    @Override
    public void finish()
    {
        // Null and empty package names are skipped before asking ActivityManager to kill that
        // package's background processes.
        if (packageName != null && !"".equalsIgnoreCase(packageName))
        {
            ((ActivityManager) xkMan.GetContext().getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(packageName);
        }
        // The close button calls finish and the following onPause calls it again, so these steps
        // can run twice for one close.
        xkMan.GoHome();

        super.finish();

        // The clear request reaches ServiceClass through xkUtil.startService after the activity
        // has already started finishing.
        Intent intent = new Intent(Activity_Block.this, ServiceClass.class);
        intent.setAction("ACTION_CLEAR_LAST_SITE_URL");
        xkUtil.startService(Activity_Block.this, intent);
    }

    /**
     * Back is ignored, so the page can be left only through the close button or by losing the
     * foreground.
     */
    @Override
    public void onBackPressed()
    {

    }
}
