package jp.vellevio.webmemo.util;

import android.os.Environment;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/**
 * 定数値.
 */
public interface AppConstants {

    /** 保存先ディレクトリ. */
    String storageDir = Environment.getExternalStorageDirectory() + "/webmemo";

    /** 日付フォーマット. */
    SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    /** 3桁の連番フォーマット. */
    DecimalFormat numberFormat = new DecimalFormat("000");

}
