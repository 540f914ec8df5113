/*
 * Stand-in for the device's natives behind com.fenreren.kf.DynamicLoaderNatives, which only the
 * device has: a fixed RAM arena seen at 32-bit device addresses from 0x20000000, handed out in
 * blocks whose descriptor is their device address.
 */
#include <jni.h>
#include <string.h>

#define ARENA_BASE 0x20000000LL
#define ARENA_SIZE (64 * 1024)
#define MAX_BLOCKS 256

static unsigned char arena[ARENA_SIZE];

/* The blocks in use, sorted by address; a block of size 0 still takes one byte. */
static struct block { jlong address; jint size; } blocks[MAX_BLOCKS];
static int nb_blocks;

static jlong footprint(const struct block *b)
{
	return b->size > 0 ? b->size : 1;
}

static struct block *find(jlong descriptor)
{
	for (int i = 0; i < nb_blocks; i++)
		if (blocks[i].address == descriptor)
			return &blocks[i];
	return NULL;
}

/* Whether [offset, offset+length) lies inside the block. */
static int inside(const struct block *b, jint offset, jint length)
{
	return b != NULL && offset >= 0 && length >= 0 && (jlong) offset + length <= b->size;
}

static int inside_array(JNIEnv *env, jbyteArray array, jint offset, jint length)
{
	return offset >= 0 && length >= 0 && (jlong) offset + length <= (*env)->GetArrayLength(env, array);
}

/* The arena byte at a device address, or NULL when fewer than 4 bytes are left from there. */
static unsigned char *word_at(jlong address)
{
	if (address < ARENA_BASE || address + 4 > ARENA_BASE + ARENA_SIZE)
		return NULL;
	return &arena[address - ARENA_BASE];
}

JNIEXPORT jlong JNICALL Java_com_fenreren_kf_DynamicLoaderNatives_allocate(JNIEnv *env, jclass cls,
		jint alignment, jint size)
{
	if (size < 0 || nb_blocks == MAX_BLOCKS)
		return 0;
	jlong align = alignment > 0 ? alignment : 1;
	struct block candidate = { 0, size };
	jlong start = ARENA_BASE;
	/* First fit: the gap before block i, then the gap after the last block. */
	for (int i = 0; i <= nb_blocks; i++) {
		jlong end = i < nb_blocks ? blocks[i].address : ARENA_BASE + ARENA_SIZE;
		candidate.address = (start + align - 1) / align * align;
		if (candidate.address + footprint(&candidate) <= end) {
			memmove(&blocks[i + 1], &blocks[i], (nb_blocks - i) * sizeof blocks[0]);
			blocks[i] = candidate;
			nb_blocks++;
			return candidate.address;
		}
		if (i < nb_blocks)
			start = blocks[i].address + footprint(&blocks[i]);
	}
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_fenreren_kf_DynamicLoaderNatives_getSectionStartAddress(JNIEnv *env,
		jclass cls, jlong descriptor)
{
	return descriptor;
}

JNIEXPORT jboolean JNICALL Java_com_fenreren_kf_DynamicLoaderNatives_copyFrom(JNIEnv *env, jclass cls,
		jlong descriptor, jbyteArray src, jint srcOffset, jint dstOffset, jint length)
{
	if (!inside(find(descriptor), dstOffset, length) || !inside_array(env, src, srcOffset, length))
		return JNI_FALSE;
	(*env)->GetByteArrayRegion(env, src, srcOffset, length,
			(jbyte *) &arena[descriptor - ARENA_BASE + dstOffset]);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_fenreren_kf_DynamicLoaderNatives_copy(JNIEnv *env, jclass cls,
		jlong descriptor, jbyteArray data)
{
	return Java_com_fenreren_kf_DynamicLoaderNatives_copyFrom(env, cls, descriptor, data, 0, 0,
			(*env)->GetArrayLength(env, data));
}

JNIEXPORT jboolean JNICALL Java_com_fenreren_kf_DynamicLoaderNatives_copyTo(JNIEnv *env, jclass cls,
		jlong descriptor, jint srcOffset, jbyteArray dst, jint dstOffset, jint length)
{
	if (!inside(find(descriptor), srcOffset, length) || !inside_array(env, dst, dstOffset, length))
		return JNI_FALSE;
	(*env)->SetByteArrayRegion(env, dst, dstOffset, length,
			(const jbyte *) &arena[descriptor - ARENA_BASE + srcOffset]);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_fenreren_kf_DynamicLoaderNatives_free(JNIEnv *env, jclass cls,
		jlong descriptor)
{
	struct block *b = find(descriptor);
	if (b == NULL)
		return;
	nb_blocks--;
	memmove(b, b + 1, (&blocks[nb_blocks] - b) * sizeof blocks[0]);
}

JNIEXPORT jint JNICALL Java_com_fenreren_kf_DynamicLoaderNatives_readU4(JNIEnv *env, jclass cls,
		jlong descriptor, jint offset, jboolean lsbAndNotMsb)
{
	unsigned char *p = word_at(descriptor + offset);
	if (p == NULL)
		return 0;
	if (lsbAndNotMsb)
		return (jint) (p[0] | p[1] << 8 | p[2] << 16 | (unsigned) p[3] << 24);
	return (jint) ((unsigned) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]);
}

JNIEXPORT void JNICALL Java_com_fenreren_kf_DynamicLoaderNatives_writeU4(JNIEnv *env, jclass cls,
		jlong descriptor, jint offset, jboolean lsbAndNotMsb, jint data)
{
	unsigned char *p = word_at(descriptor + offset);
	if (p == NULL)
		return;
	for (int i = 0; i < 4; i++)
		p[i] = (unsigned char) ((unsigned) data >> (lsbAndNotMsb ? 8 * i : 24 - 8 * i));
}

JNIEXPORT jboolean JNICALL Java_com_fenreren_kf_DynamicLoaderNatives_unlink(JNIEnv *env, jclass cls,
		jobject feature)
{
	return JNI_TRUE;
}
