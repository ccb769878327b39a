/*
 * On the register button, reads four trimmed fields and checks names first, then birthdays,
 * showing an alert for the first rule broken. Only when both checks pass does it save a profile
 * and replace the task with TopActivity. The partner counts as a pair: leaving both partner fields
 * blank skips the partner, but filling either one requires the partner's name and a valid
 * birthday.
 */
package jp.co.jalralio.getsugakukaori.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import jp.co.jalralio.getsugakukaori.R
import jp.co.jalralio.getsugakukaori.commons.showAlertDialog
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Registers the user's profile and, optionally, the partner's.
 */
class RegisterActivity : CustomActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        findViewById<Button>(R.id.registerButton).setOnClickListener {
            val fullName = text(R.id.fullName)
            val birthday = text(R.id.birthday)
            val targetFullName = text(R.id.targetFullName)
            val targetBirthday = text(R.id.targetBirthday)
            // Both partner fields blank means no partner. For example, a partner birthday with an
            // empty partner name makes this false, and the name check below then fails.
            val isTargetEmpty = targetFullName == "" && targetBirthday == ""

            if (fullName == "" || (!isTargetEmpty && targetFullName == "")) {
                showAlertDialog(this, "名前を入力してください。", "", "OK") {}
            } else if (!isBirthday(birthday) || (!isTargetEmpty && !isBirthday(targetBirthday))) {
                showAlertDialog(this, "生年月日を8桁(例: 19900102)で入力してください。", "", "OK") {}
            } else {
                // With no partner the partner gender is saved as empty instead of being read from
                // its radio group.
                realmManager.saveProfile(fullName, birthday, gender(R.id.gender), targetFullName, targetBirthday, if (isTargetEmpty) "" else gender(R.id.targetGender))
                // clear starts TopActivity as the only screen of a new task, and finish also ends
                // this screen.
                presentNextActivity(this, Intent(this, TopActivity::class.java), true, "right")
                finish()
            }
        }
    }

    /**
     * Trimming makes a field of only spaces count as empty.
     */
    private fun text(id: Int): String = findViewById<EditText>(id).text.toString().trim()

    /**
     * The label text of the checked radio button is exactly what gets stored as the gender.
     */
    private fun gender(groupId: Int): String = findViewById<RadioButton>(findViewById<RadioGroup>(groupId).checkedRadioButtonId).text.toString()

    /** An 8-digit yyyyMMdd date that exists. */
    private fun isBirthday(birthday: String): Boolean {
        // Non-lenient, so an impossible date such as 19900230 throws ParseException and yields
        // false instead of rolling over into March.
        val format = SimpleDateFormat("yyyyMMdd", Locale.JAPAN)
        format.isLenient = false
        return try {
            // The length and digit checks run first because parse accepts a valid leading part.
            // For example, "1990010x" is rejected here, and a 7-character "1990012" never reaches
            // parse.
            birthday.length == 8 && birthday.all { it.isDigit() } && format.parse(birthday) != null
        } catch (e: ParseException) {
            false
        }
    }
}
