package ly.img.android.processor

import javax.lang.model.element.Element
import javax.lang.model.element.Modifier

/** True when every one of [required] is among [modifiers]. */
internal fun contains(modifiers: Set<Modifier>, required: List<Modifier>): Boolean = modifiers.containsAll(required)

/** True when the element's type is java.lang.String. */
internal fun isString(element: Element): Boolean = element.asType().toString() == String::class.java.name
