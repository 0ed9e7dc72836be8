/*
 * An empty part type; an assembly holds up to four of them.
 */
package parts

class Part
