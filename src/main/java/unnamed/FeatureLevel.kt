/*
 * Three feature tiers, declared in the order Common, Advanced, Lab.
 */
package unnamed

enum class FeatureLevel {
    Common,
    Advanced,
    Lab
}
