/*
 * An empty audio source type with no members.
 */
package audio

class AudioSource
