/*
 * An element description carrying eight settings. It builds a PropertiesNode from those settings
 * and later pushes new values into an existing node. equals compares onChange by reference and the
 * other seven fields by value, and hashCode mixes all eight.
 */
package unnamed

class PropertiesElement(
    val owner: ElementOwner,
    val scope: ScopeInfo,
    val fillPolicy: FillPolicy,
    val onChange: ((Any?) -> Unit)?,
    val maxLines: Int,
    val enabled: Boolean,
    val minLines: Int,
    val flags: Int
) : NodeElement() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PropertiesElement) return false

        if (owner != other.owner) return false
        if (scope != other.scope) return false
        if (fillPolicy != other.fillPolicy) return false
        // Reference check: two separate lambda instances with identical bodies count as different.
        if (onChange !== other.onChange) return false
        if (maxLines != other.maxLines) return false
        if (enabled != other.enabled) return false
        if (minLines != other.minLines) return false
        if (flags != other.flags) return false

        return true
    }

    override fun hashCode(): Int {
        var result = owner.hashCode()
        result = 31 * result + scope.hashCode()
        result = 31 * result + fillPolicy.hashCode()
        result = 31 * result + (onChange?.hashCode() ?: 0)
        result = 31 * result + maxLines
        result = 31 * result + enabled.hashCode()
        result = 31 * result + minLines.hashCode()
        result = 31 * result + flags.hashCode()
        // 31^5
        return result * 28629151
    }

    override fun createNode(): ElementNode {
        return PropertiesNode(owner,
            scope,
            fillPolicy,
            onChange
            , maxLines, enabled, minLines, flags)
    }

    override fun updateNode(node: ElementNode) {
        val applier = node as PropertiesNode
        val currentScope = applier.scope

        // A change is counted only when the scopes are different instances whose keys do not
        // match; the same instance never counts.
        val scopeChanged = if (scope !== currentScope) !(scope.key.matches(currentScope.key)) else false
        val ownerChanged = applier.ownerChanged(owner)
        val layoutChanged = applier.computeScope(scope, flags, minLines, enabled, fillPolicy, maxLines)
        val callbacksChanged = applier.computeOnChange(onChange, null)
        // All four checks run unconditionally, with no short-circuit, so each sees the new values
        // before update receives the four results together.
        applier.update(scopeChanged, ownerChanged, layoutChanged, callbacksChanged)
    }

}
