/*
 * Normalizes and validates a mobile number held in checkObj, which is inherited from
 * BaseDataValidator. prepare rewrites checkObj in place: it removes spaces and '+', drops a
 * leading "86-" and trims one extra dash, and getFormattedPhone returns the result. check then
 * requires digits with only inner dashes, and either a plain number accepted by
 * StringUtils.isPhoneNumberValid or an area code of at most four characters followed by a 6 to 15
 * character remainder. Each failure throws a KDBizException carrying a UserMessage code.
 */
package kd.bos.permission.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.base.utils.msg.UserMessage;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

/**
 * 功    能：手机格式校验器
 */
@Deprecated
public class PhoneValidator extends BaseDataValidator {

    public static final String AREA_CODE_CHINA = "86-";
    public static final String AREA_CODE_PLUS = "+";
    public static final String AREA_CODE_SPLIT = "-";
    public static final char AREA_CODE_SPLIT_CHAR = '-';
    public static final int MIN_LENGTH = 6;
    public static final int MAX_LENGTH = 15;

    //构造函数
    public PhoneValidator(String checkObj, boolean blankAble) {
        super(checkObj, ResManager.loadKDString("“手机”", "PhoneValidator_0", "bos-mservice-permission", new Object[0]), blankAble);
    }

    @Override
    public void prepare() {
        format();
    }

    private void format() {
        if (StringUtils.isBlank(checkObj)){
            checkObj = "";
        }
        // For example, "+86-010-1234-5678" loses '+' and then "86-", leaving "010-1234-5678". With
        // two dashes the first is removed, giving "0101234-5678". Only one dash is removed per
        // call.
        checkObj = checkObj.replaceAll(" ", "");
        checkObj = checkObj.replace(AREA_CODE_PLUS,"");
        if (checkObj.startsWith(AREA_CODE_CHINA)) {
            checkObj = StringUtils.substringAfter(checkObj, AREA_CODE_CHINA);
        }
        int count = checkObj.length() - checkObj.replace(AREA_CODE_SPLIT, "").length();
        if (count > 1) {
            // A trailing dash is cut off instead, so "123-456-" becomes "123-456".
            if (checkObj.endsWith(AREA_CODE_SPLIT)) {
                checkObj = StringUtils.substringBeforeLast(checkObj, AREA_CODE_SPLIT);
            } else {
                checkObj = checkObj.replaceFirst(AREA_CODE_SPLIT, "");
            }
        }
    }

    public String getFormattedPhone(){
        return checkObj;
    }

    /*
     *    检查手机，规则如下：
     *    1.校验字符：由数字组成，可相应的'-'进行分割
     *    2.校验格式：
     *      a.若不含'-',则认为是为国内地区码
     *      b.若含'-', 则认为用'-'分割成地区码和手机号，校验地区码和手机号长度
     */
    @Override
    public void check(){
        //校验字符
        verifyCharacter();

        //校验格式
        verifyFormat();
    }

    private void verifyCharacter(){
        // The lookaheads reject a leading or trailing dash, and the + quantifier also rejects an
        // empty string, so a blank number that reaches check fails here.
        Pattern pattern = Pattern.compile("^(?!-)(?!.*?-$)[0-9-]+$");
        Matcher matcher = pattern.matcher(checkObj);
        if (!matcher.matches()){
            throw new KDBizException(UserMessage.getMessage("M00006"));
        }
    }

    private void verifyFormat(){
        boolean isValid = true;
        if (checkObj.indexOf(AREA_CODE_SPLIT_CHAR) == -1){
            isValid = StringUtils.isPhoneNumberValid(checkObj);
        }else{
            // The area code is measured up to the first dash, and later dashes count toward the
            // remainder. For example, "852-12345678" gives code 3 and remainder 12-3-1=8, which
            // passes.
            int codeNumber = StringUtils.substringBefore(checkObj, Character.toString(AREA_CODE_SPLIT_CHAR)).length();
            if (codeNumber > 4){
                throw new KDBizException(UserMessage.getMessage("M00007"));
            }
            int phoneNumber = checkObj.length() - codeNumber - 1;//减1代表'-'本身
            if (phoneNumber < MIN_LENGTH || phoneNumber > MAX_LENGTH){
                throw new KDBizException(UserMessage.getMessage("M00008", new Object[]{MIN_LENGTH, MAX_LENGTH}));
            }
        }

        if (!isValid){
            throw new KDBizException(UserMessage.getMessage("M00009"));
        }
    }
}
