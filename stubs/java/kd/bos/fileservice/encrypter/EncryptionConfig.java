/*
 * Stand-in for the host platform: the file service's per-call encryption settings (the runner
 * passes none).
 */
package kd.bos.fileservice.encrypter;

public class EncryptionConfig {
}
