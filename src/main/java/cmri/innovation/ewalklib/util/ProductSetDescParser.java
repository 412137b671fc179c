/*
 * Turns a raw package-description string into localized display text and saves it under the
 * preference key 'ewalk.product_set_desc'. saveProductSetDescInfo first normalizes full-width
 * punctuation through preProcessInputString. It then checks marker strings from the app resources
 * in a fixed order and hands the text to the first matching parser: standard, time, traffic, then
 * monthly. Each parser splits on the normalized separators and joins a welcome prefix, fields and
 * a newline resource. If no marker matches, or the chosen parser yields null or empty text, the
 * unknown-fee resource string is stored instead.
 */
package cmri.innovation.ewalklib.util;

import android.content.Context;
import android.text.TextUtils;

import com.zentezo.g3wlan.client.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * saveProductSetDescInfo是最主要的方法，完成处理产品描述的本地化
 * 处理流程: 预处理输入字符串, 再按套餐类型解析
 *               - 标准套餐
 *               - 包时
 *               - 包流量
 *               - 包月
 */
public class ProductSetDescParser {   
    
    /*
     *保存产品信息
     */
    public static void saveProductSetDescInfo(Context context, String string){
        // The empty default sends unmatched input, or input left empty after preprocessing, to the
        // unknown-fee branch below.
        String result="";
        if (!TextUtils.isEmpty(string)){
            //预处理
            String input_str = preProcessInputString(context,string);
            if (!TextUtils.isEmpty(input_str)){
                // Order matters: text containing several markers goes to the first one listed, so
                // text carrying both the standard and month markers is parsed as standard.
                if (-1 != input_str.trim().indexOf(getStrById(context,R.string.set_desc_standar_index))){
                    //标准套餐
                    result = parse_standard_product_set(context,input_str);
                }else if(-1 != input_str.trim().indexOf(getStrById(context,R.string.set_desc_time_index))){
                    //包时
                    result = parse_time_product_set(context,input_str);
                }else if(-1 != input_str.trim().indexOf(getStrById(context,R.string.set_desc_traffic))){
                    //包流量
                    result = parse_traffic_product_set(context,input_str);
                }else if(-1 != input_str.trim().indexOf(getStrById(context,R.string.set_desc_month_index))){
                    //包月， 月份信息处理
                    result = parse_month_product_set(context,input_str);    
                }
            }
        }
        // TextUtils.isEmpty also covers the null that parse_traffic_product_set returns when its
        // pattern or split fails.
        if (TextUtils.isEmpty(result)){    			        
            AuthPreferences.setPreference(context,
                    "ewalk.product_set_desc",
                    getStrById(context,R.string.set_desc_fee_unknown));
        }else{                     
            AuthPreferences.setPreference(context,
                    "ewalk.product_set_desc",
                    result);            
        }        
    }
    /*
    * 包流量套餐
     */
    private static String parse_traffic_product_set(Context context,String input_str){
        // Stays null unless the price pattern, the left-traffic marker and a single colon are all
        // found.
        String result = null;
        StringBuffer pattBf = new StringBuffer();
        //形式为1~3位数字+"元"+1~3位数字+"G"
        pattBf.append("[0-9]{1,3}")
              .append(context.getString(R.string.set_desc_yuan))
              .append("[0-9]{1,3}")
              .append("[g|G]");
        // The yuan text comes from a resource and becomes part of the regex, so metacharacters in
        // it take effect; the class [g|G] matches 'g', 'G' or '|'. find takes the first match
        // scanning left to right, so for '1234' followed by the yuan text, '5G', the matched group
        // starts at '234', because '123' is not followed by the yuan text.
        Pattern pattern = Pattern.compile(pattBf.toString());
        Matcher matcher = pattern.matcher(input_str);
        if (matcher.find()){
            // Everything from the left-traffic marker to the end is split on ':', and exactly two
            // parts are required.
            int indexLeftTraffic = input_str.indexOf(getStrById(context,R.string.set_desc_left_traffic));
            if (-1 != indexLeftTraffic){
                String leftStr = input_str.substring(indexLeftTraffic,input_str.length());
                if (!TextUtils.isEmpty(leftStr)){
                    // split drops trailing empty strings, so text ending right after the colon
                    // gives one part and no result; a second colon gives three parts and also no
                    // result.
                    String[] trafficSplit = leftStr.split(":");
                    if (trafficSplit.length == 2){
                        String traffic    =trafficSplit[1];
                        // Built as welcome, matched price and volume, traffic marker, newline,
                        // month-left label, then the text after the colon, untrimmed.
                        result = new StringBuffer().append(getStrById(context,R.string.set_desc_common_welcome))
                                              .append(matcher.group())
                                              .append(getStrById(context,R.string.set_desc_traffic))
                                              .append(getStrById(context,R.string.set_desc_new_line))
                                              .append(getStrById(context,R.string.set_desc_month_left_time))
                                              .append(traffic).toString();                    
                    }
                }
            }
        }
        return result;
    }

    /**
     * 处理之前的预处理函数，中文字符->英文字符
     * @param context
     * @param input
     * @return
     */
	private static String preProcessInputString(Context context, String input) {
		String result = "";
		// replaceAll treats each Chinese-side resource as a regex and each English-side one as a
		// replacement string, so '$' or '\' in them is interpreted rather than copied. The four
		// replacements run in sequence, each on the previous output.
		if (input != null) {
			// replace chinese char to english char
			String str1 = input
					.replaceAll(
							getStrById(context, R.string.set_desc_split_comma_ch),
							getStrById(context, R.string.set_desc_split_comma_en));
			String str2 = str1
					.replaceAll(
							getStrById(context, R.string.set_desc_split_colon_ch),
							getStrById(context, R.string.set_desc_split_colon_en));
			String str3 = str2
					.replaceAll(
							getStrById(context, R.string.set_desc_split_open_paren_ch),
							getStrById(context, R.string.set_desc_split_open_paren_en));
			result = str3
					.replaceAll(
							getStrById(context, R.string.set_desc_split_close_paren_ch),
							getStrById(context, R.string.set_desc_split_close_paren_en));
		}
		return result;
	}

    /*
     *标准资费解析
     */
    private static String parse_standard_product_set(Context context,String string){
        String result = "";
        if (string != null){
            // split also uses the comma resource as a regex; at least two segments are required,
            // only the second is used, and later ones are ignored.
            String[] temp_string = string.split(getStrById(context,R.string.set_desc_split_comma_en));
            if (temp_string.length >= 2){
                String product_desc = temp_string[1];
                product_desc = product_desc.replace(getStrById(context,R.string.set_desc_common_string0),"");
                // After every literal occurrence of set_desc_common_string0 is removed, the text
                // from the fee marker onward is kept, marker included.
                int index = product_desc.indexOf(getStrById(context,R.string.set_desc_fee_index));
                if (index != -1){
                    String product_fee = product_desc.substring(index).trim();
                    result = getStrById(context,R.string.set_desc_common_welcome)
                          +getStrById(context,R.string.set_desc_fee_standard)
                          +getStrById(context,R.string.set_desc_new_line)
                          +product_fee;                   
                }
            }
        }
        return result;
    }
    /*
     *包时
     */
    private static String parse_time_product_set(Context context, String string){
        // Requires exactly two comma-separated segments; a third comma leaves the result empty.
        String result = "";
        if (!TextUtils.isEmpty(string)){
            String[] temp_string = string.split(getStrById(context, R.string.set_desc_split_comma_en));
            if (temp_string.length == 2){
                String start_time = temp_string[0];
                // replace removes every literal occurrence, unlike the regex-based replaceAll used
                // in preprocessing.
                start_time = start_time.replace(getStrById(context, R.string.set_desc_common_string2), "").trim();
                String end_time = temp_string[1];
                end_time = end_time.replace(getStrById(context, R.string.set_desc_common_string2), "").trim();
                result = getStrById(context, R.string.set_desc_common_welcome) +
                         start_time + getStrById(context, R.string.set_desc_new_line) +
                         end_time;
                // 这个地方，需要替换剩余时间
                if (!TextUtils.isEmpty(result)) {
                    // Runs on the whole joined text, so every occurrence of the other-left-time
                    // label becomes the month-left label, wherever it appears.
                    result = result.replace(getStrById(context, R.string.set_desc_other_left_time),
                            getStrById(context, R.string.set_desc_month_left_time));
                }
            }
        }
        return result;
    }
    
    /*
     * 处理包月
     */
    private static String parse_month_product_set(Context context, String string) {
        String result = "";
        if (string != null) {
            String[] temp_string = string.split(getStrById(context, R.string.set_desc_split_comma_en));
            // The first segment becomes the fee line and the second supplies the period and
            // remaining time; any other count gives an empty result.
            if (temp_string.length == 2) {
                String product_fee = temp_string[0];
                product_fee = product_fee.replace(getStrById(context, R.string.set_desc_common_string1), "").trim();
                // The second segment must contain exactly one colon; the remaining time is the
                // text after it, trimmed.
                String[] product_desc = temp_string[1].split(getStrById(context, R.string.set_desc_split_colon_en));
                if (product_desc.length == 2) {
                    String left_time = product_desc[1].trim();
                    // Only the text before the colon is searched, using the first open and first
                    // close bracket. When both are present the open one must come first, because
                    // substring runs from it to one past the close; brackets are kept, so
                    // 'fee(valid to X)' gives '(valid to X)'.
                    int index1 = product_desc[0].indexOf(getStrById(context, R.string.set_desc_split_open_paren_en));
                    int index2 = product_desc[0].indexOf(getStrById(context, R.string.set_desc_split_close_paren_en));
                    String valid_peroid;
                    if (index1 != -1 && index2 != -1) {
                        valid_peroid = product_desc[0].substring(index1, index2 + 1);
                    } else {
                        valid_peroid = "";
                    }
                    // If no complete bracket pair was found, the period is empty but the newline
                    // before it is still appended.
                    result = getStrById(context, R.string.set_desc_common_welcome) +
                                    product_fee + getStrById(context, R.string.set_desc_new_line) +
                                    getStrById(context, R.string.set_desc_month_left_time) +
                                    left_time + getStrById(context, R.string.set_desc_new_line) +
                                    valid_peroid;
                }
            }
        }
        return result;
    }


    /*
     *获取在values中string的字符串
      */
    private static String getStrById(Context context,int id){
        // Resolves through the context's resources, so an unknown id throws
        // Resources.NotFoundException.
        return context.getResources().getString(id);
    }
 
}
