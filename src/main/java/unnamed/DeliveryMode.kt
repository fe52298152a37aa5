/*
 * Declares the three delivery choices: deliver, wait or drop.
 */
package unnamed

/**
 * 投递模式
 */
enum class DeliveryMode {
    DELIVER,

    WAIT,

    DROP,
}
