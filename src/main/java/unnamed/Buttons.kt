/*
 * Builds a button background: a rounded shape filled with a color resource and stroked with a dark
 * or black border, wrapped in a ripple that masks itself with the same shape.
 */
package unnamed

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.RippleDrawable
import androidx.core.content.ContextCompat
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import net.quatenia.color.R

fun buttonBackground(
        context: Context,
        colorRes: Int = R.color.color_primary,
        lighterBorder: Boolean = false
): RippleDrawable {
    val borderRadius = context.resources.getDimension(R.dimen.button_corner_size)
    val shapeAppearanceModel = ShapeAppearanceModel.builder()
            .setAllCorners(CornerFamily.ROUNDED, borderRadius)
            .build()
    val drawable = MaterialShapeDrawable(shapeAppearanceModel).apply {
        fillColor = ColorStateList.valueOf(context.getColor(colorRes))
        setStroke(context.resources.getDimension(R.dimen.button_stroke_width),
                ContextCompat.getColor(context,
                        if (lighterBorder) R.color.dark_border else R.color.black_border))
    }
    // This second drawable on the same shape model bounds the ripple, so the ripple follows the
    // rounded corners instead of spreading over the whole view.
    val maskDrawable = MaterialShapeDrawable(shapeAppearanceModel)
    return RippleDrawable(ColorStateList.valueOf(0xaaffffff.toInt()), drawable, maskDrawable)
}
