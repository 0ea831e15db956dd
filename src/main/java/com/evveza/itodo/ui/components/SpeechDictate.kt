/*
 * Builds a remembered action that opens the system speech recognizer for free-form zh-CN input and
 * passes the first trimmed transcript to the caller. The launcher registered here receives the
 * result. Calling the returned lambda checks availability and launches the intent, or shows a
 * short toast when recognition cannot start.
 */
package com.evveza.itodo.ui.components

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * 语音听写启动器。弹出系统语音识别界面，识别结果非空时回调给调用方。
 */
@Composable
fun rememberSpeechDictator(onResult: (String) -> Unit): () -> Unit {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only the top-ranked hypothesis is used; missing data, a missing list or an empty
            // list all become an empty string, which the check below drops.
            val spoken = result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
                ?.trim()
                .orEmpty()
            if (spoken.isNotEmpty()) {
                onResult(spoken)
            }
        }
    }

    // Keyed on context and launcher, so the returned lambda is rebuilt only when either of them
    // changes.
    return remember(context, launcher) {
        {
            if (isSpeechAvailable(context)) {
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(
                        RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                    )
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
                    putExtra(RecognizerIntent.EXTRA_PROMPT, "请说出要输入的内容")
                }
                // The availability check can pass while no activity handles the intent, so a
                // launch failure is caught and reported with the same toast.
                try {
                    launcher.launch(intent)
                } catch (_: ActivityNotFoundException) {
                    toastUnavailable(context)
                }
            } else {
                toastUnavailable(context)
            }
        }
    }
}

private fun toastUnavailable(context: Context) {
    Toast.makeText(context, "当前设备不支持语音听写", Toast.LENGTH_SHORT).show()
}

fun isSpeechAvailable(context: Context): Boolean =
    SpeechRecognizer.isRecognitionAvailable(context)
