/*
 * Drives a four-digit PIN keypad that sets a new password, changes it, checks it before opening
 * settings, or checks it for mode 1006, choosing the flow from the "Password_Switch" extra. Each
 * keypad tap goes from onClick to appendDigit or deleteDigit, which keep inputPassword, digitCount
 * and the four box images in step; the fourth digit calls onPasswordComplete. In modes 1000 and
 * 1001 the first entry is kept in savedPassword and checkMode turns true, so the next four digits
 * are compared as a confirmation. Modes 1002 and 1006 start with checkMode true and compare
 * against the password stored in xkInfo. A successful check either routes onward through
 * createRoutingIntent or, for 1006, sets xkMan.isRestricted and closes.
 */
package com.zenrarex.xkguard.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.ui.setting.Activity_Setting;
import com.zenrarex.xkguard.xkInfo;
import com.zenrarex.xkguard.xkMan;

public class Activity_Password extends Activity implements View.OnClickListener
{
    /**
     * False while the first entry of a new password is being typed; true when the next four digits
     * must match either savedPassword or the stored password. onPasswordComplete branches on it.
     */
    private Boolean checkMode           = false;

    private ImageView   firstBox        = null;
    private ImageView   secondBox       = null;
    private ImageView   thirdBox        = null;
    private ImageView   fourthBox       = null;

    private ImageView       stepTitle       = null;
    private ImageView       subTitle        = null;
    private LinearLayout    spaceLayout     = null;
    private ImageButton     backButton      = null;

    /**
     * Flow selector read from the "Password_Switch" extra: 1000 sets a new password, 1001 changes
     * it, 1002 checks it, and 1006 checks it and then sets xkMan.isRestricted. Any other value
     * only logs.
     */
    private int     switchMode          = 0;
    /**
     * Number of digits typed so far. It always equals inputPassword's length, and appendDigit and
     * deleteDigit hold it between 0 and 4.
     */
    private int     digitCount          = 0;
    /**
     * Read only in mode 1002. Values 1004 and 1005 are passed on as Activity_Setting's
     * "Password_Check" extra; any other value leaves a successful check with no next screen.
     */
    private int     checkCode           = 0;
    private String  inputPassword       = "";
    /**
     * First entry of a new password in modes 1000 and 1001, kept so the second entry can be
     * compared against it.
     */
    private String  savedPassword       = "";

    private Context context             = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_password);

        //
        //  안드로이드 O 에서는 세로모드 , 가로모드 허용 / 그 외에는 세로모드
        //
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // No other code in this class calls setResult, so a caller that started this screen for a
        // result always receives RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        //  Context
        context = xkMan.GetContext();

        //  Start Initialize
        initViews();
    }

    private void initViews()
    {
        firstBox    = (ImageView)findViewById(R.id.iv_FirPW);
        secondBox   = (ImageView)findViewById(R.id.iv_SecPW);
        thirdBox    = (ImageView)findViewById(R.id.iv_ThiPW);
        fourthBox   = (ImageView)findViewById(R.id.iv_ForPW);
        spaceLayout = (LinearLayout)findViewById(R.id.ll_Space);

        findViewById(R.id.btn_num0).setOnClickListener(this);
        findViewById(R.id.btn_num1).setOnClickListener(this);
        findViewById(R.id.btn_num2).setOnClickListener(this);
        findViewById(R.id.btn_num3).setOnClickListener(this);
        findViewById(R.id.btn_num4).setOnClickListener(this);
        findViewById(R.id.btn_num5).setOnClickListener(this);
        findViewById(R.id.btn_num6).setOnClickListener(this);
        findViewById(R.id.btn_num7).setOnClickListener(this);
        findViewById(R.id.btn_num8).setOnClickListener(this);
        findViewById(R.id.btn_num9).setOnClickListener(this);

        stepTitle   = (ImageView)findViewById(R.id.ivPwStepTitle);
        subTitle    = (ImageView)findViewById(R.id.iv_pw_SubTitle_step);
        stepTitle.setScaleType(ImageView.ScaleType.FIT_CENTER);

        backButton  = (ImageButton)findViewById(R.id.btn_Back);
        backButton.setOnClickListener(this);

        // Mode setup writes to stepTitle and subTitle, so it must run after those views are found
        // above.
        applySwitchMode();
    }

    /**
     * Reads the mode from the launching intent and sets the titles and checkMode for the mode's
     * first step. It is called again after a failed check, which returns modes 1000 and 1001 to
     * their first entry and keeps 1002 and 1006 in checking mode. The intent must carry extras; a
     * missing "Password_Switch" key reads as 0 and falls to the default branch.
     */
    private void applySwitchMode()
    {
        Intent intent = getIntent();
        switchMode = intent.getExtras().getInt("Password_Switch");

        switch ( switchMode )
        {
            //  새 비밀번호 설정
            case 1000:
            {
                stepTitle.setImageResource(R.drawable.title_step02_pwsetup);
                subTitle.setImageResource(R.drawable.text_step02_01_subtext);
                checkMode   = false;
            }
            break;

            //  비밀번호 변경
            case 1001:
            {
                stepTitle.setImageResource(R.drawable.title_pw_change);
                subTitle.setImageResource(R.drawable.text_pw_subtext03);
                checkMode   = false;
            }
            break;

            //  비밀번호 확인
            case 1002:
            {
                checkCode = intent.getExtras().getInt("Password_Check");

                stepTitle.setImageResource(R.drawable.title_pw_enter);
                subTitle.setImageResource(R.drawable.text_pw_subtext01);
                checkMode   = true;
            }
            break;

            //  제한 해제 확인
            case 1006:
            {
                // Mode 1006 sets no title images, so the ones from the layout stay on screen.
                checkMode   = true;
            }
            break;

            default:
            {
                Log.i("xkSafe", "Unknwon Switch value First");
            }break;
        }
    }

    @Override
    public void onClick(View view)
    {
        switch ( view.getId() )
        {
            case R.id.btn_Back:
            {
                // The back button removes the last typed digit rather than leaving the screen.
                deleteDigit();
            }
            break;

            case R.id.btn_num0:
            {
                appendDigit("0");
            }
            break;

            case R.id.btn_num1:
            {
                appendDigit("1");
            }
            break;

            case R.id.btn_num2:
            {
                appendDigit("2");
            }
            break;

            case R.id.btn_num3:
            {
                appendDigit("3");
            }
            break;

            case R.id.btn_num4:
            {
                appendDigit("4");
            }
            break;

            case R.id.btn_num5:
            {
                appendDigit("5");
            }
            break;

            case R.id.btn_num6:
            {
                appendDigit("6");
            }
            break;

            case R.id.btn_num7:
            {
                appendDigit("7");
            }
            break;

            case R.id.btn_num8:
            {
                appendDigit("8");
            }
            break;

            case R.id.btn_num9:
            {
                appendDigit("9");
            }
            break;
        }
    }

    //
    //  ConfirmPassword
    //
    private void onPasswordComplete()
    {
        // Runs once four digits are in. In the first-entry step it keeps the entry and moves to
        // confirmation. In a checking step it validates the entry, then finishes or routes on
        // success, or clears the input and restarts the mode's first step on failure.
        Log.e("pass", "ConfirmPassword - 1");

        if(checkMode == false)
        {
            // When changing the password, a first entry equal to the current stored password is
            // refused, and the user stays on the first step.
            if(switchMode == 1001)
            {
                if(xkInfo.GetPassword().equals(inputPassword) == true)
                {
                    savedPassword = "";
                    //  기존 비밀번호와 일치
                    xkMan.ShowToast(this.getString(R.string.Password_Error_Equal));
                    resetInput();
                    return;
                }
            }

            showSecondStep();
            // The entry must be copied into savedPassword before resetInput empties inputPassword.
            // For example, typing 1234 in mode 1000 leaves savedPassword "1234", checkMode true
            // and an empty input.
            savedPassword   = inputPassword;
            resetInput();
        }
        else
        {
            if(isPasswordValid())
            {
                Log.e("pass", "PasswordCheck - 1");
                if(switchMode == 1006)
                {
                    // Mode 1006 only sets the restriction flag on xkMan and closes, without
                    // routing or storing anything.
                    xkMan.isRestricted = true;

                    finish();
                }
                else
                {
                    Intent intent = createRoutingIntent();
                    // Modes 1000 and 1001 always get an intent. Only mode 1002 with a checkCode
                    // other than 1004 or 1005 gets null; the screen then just closes and the
                    // password is not written again.
                    if(intent != null)
                    {
                        // Stores the confirmed value. In mode 1002 it already equals the stored
                        // password, and in 1001 isPasswordValid has already stored it once. Both
                        // fields are cleared before the next screen starts.
                        xkInfo.SetPassword(inputPassword);
                        inputPassword = null;
                        savedPassword = null;
                        startActivity(intent);
                        finish();
                    }
                    else
                    {
                        finish();
                    }

                    Log.e("pass", "PasswordCheck - 2");
                }
            }
            else
            {
                // A mismatch clears the boxes and drops checkMode, then applySwitchMode restores
                // the mode's starting state. For example, in mode 1000, confirming 1235 after a
                // first entry of 1234 sends the user back to choose a new first entry, while 1002
                // stays in checking mode.
                resetInput();
                xkMan.ShowToast(this.getString(R.string.Password_Unlikely));
                checkMode   = false;
                applySwitchMode();
            }
        }
    }

    private void deleteDigit()
    {
        // There is nothing to delete on an empty input.
        if(digitCount == 0)
        {
            return;
        }

        digitCount--;
        inputPassword = inputPassword.substring(0, digitCount);

        // After the decrement, digitCount is the index of the box that just lost its digit. Going
        // from "12" to "1" leaves digitCount at 1 and turns off the second box.
        switch (digitCount)
        {
            case 0: firstBox.setImageResource(R.drawable.img_pw_textbox_off);   break;
            case 1: secondBox.setImageResource(R.drawable.img_pw_textbox_off);  break;
            case 2: thirdBox.setImageResource(R.drawable.img_pw_textbox_off);   break;
            case 3: fourthBox.setImageResource(R.drawable.img_pw_textbox_off);  break;
        }
    }

    private void resetInput()
    {
        // Turns all four boxes off and empties the input; savedPassword and checkMode are left as
        // they are.
        firstBox.setImageResource(R.drawable.img_pw_textbox_off);
        secondBox.setImageResource(R.drawable.img_pw_textbox_off);
        thirdBox.setImageResource(R.drawable.img_pw_textbox_off);
        fourthBox.setImageResource(R.drawable.img_pw_textbox_off);

        inputPassword   = "";
        digitCount      = 0;
    }

    private void showSecondStep()
    {
        // Switches the subtitle to the confirmation prompt and sets checkMode, so the next four
        // digits are compared. Any mode other than 1000 and 1001 only logs and leaves checkMode
        // unchanged.
        switch ( switchMode )
        {
            case 1000:
            {
                subTitle.setImageResource(R.drawable.text_step02_02_subtext);
                checkMode = true;
            }
            break;

            case 1001:
            {
                subTitle.setImageResource(R.drawable.text_pw_subtext04);
                checkMode = true;
            }
            break;

            default:
            {
                Log.i("xkSafe", "Unknwon Switch value Second");
            }
            break;
        }
    }

    private Boolean isPasswordValid()
    {
        // Modes 1000 and 1001 compare against the first entry; modes 1002 and 1006 compare against
        // xkInfo's stored password; any other mode returns false. In mode 1001 a match also writes
        // the new password to xkInfo here, before any routing.
        Boolean result = false;

        switch ( switchMode )
        {
            case 1000:
            {
                if(inputPassword.equals(savedPassword) == true)
                {
                    result = true;
                }
            }
            break;

            case 1001:
            {
                if(inputPassword.equals(savedPassword) == true)
                {
                    xkInfo.SetPassword(inputPassword);
                    result = true;
                }
            }
            break;

            case 1006:
            {
                if(xkInfo.GetPassword().equals(inputPassword) == true)
                {
                    result = true;
                }
            }
            break;

            case 1002:
            {
                if(xkInfo.GetPassword().equals(inputPassword) == true)
                {
                    result = true;
                }
            }
            break;

            default:
            {
                Log.i("xkSafe", "Unknwon Switch value First");
            }
            break;
        }

        return result;
    }

    private Intent createRoutingIntent()
    {
        // Picks the screen that follows a successful check, or returns null when there is none.
        // Mode 1000 goes to RequestPermissionActivity if isAllGranted returns false and to
        // RequestSystemPermissionActivity otherwise. Mode 1001 always opens Activity_Setting with
        // code 1004, and mode 1002 forwards its own checkCode.
        Log.e("pass", "RoutingIntent - 1");

        Intent intent = null;
        switch ( switchMode )
        {
            case 1000:
            {
                if(RequestPermissionActivity.isAllGranted(this) == false)
                {
                    // 권한 요청 화면으로...
                    intent  = new Intent();
                    intent.setClass(this, RequestPermissionActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
                else
                {
                    // 시스템 권한 요청 화면으로 ...
                    intent  = new Intent();
                    intent.setClass(this, RequestSystemPermissionActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
            }
            break;

            case 1002:
            {
                if(checkCode == 1004)
                {
                    intent  = new Intent(context, Activity_Setting.class);
                    intent.putExtra("Password_Check", 1004);
                    // setFlags replaces any earlier flags and addFlags then adds SINGLE_TOP. With
                    // CLEAR_TOP and SINGLE_TOP together, an Activity_Setting already in the task
                    // is brought forward and reused rather than stacked again.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
                else if(checkCode == 1005)
                {
                    intent  = new Intent(context, Activity_Setting.class);
                    intent.putExtra("Password_Check", 1005);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }

                Log.e("pass", "RoutingIntent - xkDefine.PW_CHECK");
            }
            break;

            case 1001:
            {
                intent  = new Intent(context, Activity_Setting.class);
                intent.putExtra("Password_Check", 1004);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            break;

            default:
            {
                Log.i("xkSafe", "Unknwon Switch value First");
            }
            break;
        }

        return intent;
    }

    private void appendDigit(String input)
    {
        // Once four digits are in, further taps are ignored. The input only stays full when
        // onPasswordComplete did not clear it, as when the screen is finishing.
        if(digitCount == 4)
        {
            return;
        }

        inputPassword = inputPassword + input;
        digitCount++;

        // After the increment, digitCount names the box to light. The fourth box also hands off to
        // onPasswordComplete, which clears the input or finishes.
        switch (digitCount)
        {
            case 1: firstBox.setImageResource(R.drawable.img_pw_textbox_on);    break;
            case 2: secondBox.setImageResource(R.drawable.img_pw_textbox_on);   break;
            case 3: thirdBox.setImageResource(R.drawable.img_pw_textbox_on);    break;
            case 4:
            {
                fourthBox.setImageResource(R.drawable.img_pw_textbox_on);
                onPasswordComplete();
            }
            break;
        }
    }
}
