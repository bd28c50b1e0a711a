// Stand-in for the progress-button library, which no registry here serves: a plain button that
// the save form uses as one; it has no progress animation.
package br.com.simplepass.loading_button_lib.customViews

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class CircularProgressButton(context: Context, attrs: AttributeSet?) :
    AppCompatButton(context, attrs)
