/*
 * Groups up to four parts, two components and options, any of which may be null.
 */
package assembly

import core.Options
import parts.Part

class Component

class Assembly(
    @JvmField val firstPart: Part?,
    @JvmField val secondPart: Part?,
    @JvmField val thirdPart: Part?,
    @JvmField val fourthPart: Part?,
    @JvmField val firstComponent: Component?,
    @JvmField val secondComponent: Component?,
    @JvmField val options: Options?
)
