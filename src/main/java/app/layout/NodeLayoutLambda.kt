/*
 * Runs one of three layout steps for a node, chosen by kind when invoked. Kind 0 lays out the
 * children: it marks each child's place order as unset, lets the measure result place the
 * children, then compares old and new orders to invalidate z-order and layer and to mark unplaced
 * subtrees, and finally clears alignment-line usage. Kind 1 re-measures the outer coordinator with
 * the stored constraints, and any other kind re-places it at its last position.
 */
package app.layout

import app.measure.PlacementScope
import app.platform.OwnerView
import app.unit.IntOffsets

class NodeLayoutLambda(private val node:LayoutResult, private val kind:Int): Function0<Unit> {
    override fun invoke() {
        when (kind){
            0->{
                val layout = node.layoutState
                run {
                    layout.nextPlaceOrder = 0
                    val mutableVector = layout.layoutNode.children()
                    val content = mutableVector.content
                    val size = mutableVector.size
                    for (index in 0 until size) {
                        (content[index] as LayoutNode).layoutState.measurePassDelegate.apply {
                            // MAX_VALUE marks a child as not yet placed in this pass; the
                            // placeChildren call below gives placed children a real order, so any
                            // child still at MAX_VALUE afterwards was skipped.
                            this.previousPlaceOrder = this.placeOrder
                            this.placeOrder = Integer.MAX_VALUE
                            this.placedInPass = false
                            // Only InLayoutBlock usage is cleared here; other usages carry over
                            // into the new pass.
                            if (this.usageByParent == SessionResult.InLayoutBlock) {
                                this.usageByParent = SessionResult.NotUsed
                            }
                        }
                    }
                }
                run {
                    val layoutNode = layout.layoutNode
                    // Must run after the reset loop and before the comparison loop, because the
                    // comparison reads the previousPlaceOrder saved above.
                    node.innerCoordinator().measureResult().placeChildren()
                    val mutableVector = layoutNode.children()
                    val content = mutableVector.content
                    val size = mutableVector.size
                    for (index in 0 until size) {
                        val childNode = content[index] as LayoutNode
                        val childState = childNode.layoutState
                        // A changed place order invalidates the parent's z-order and layer.
                        if (childState.measurePassDelegate.previousPlaceOrder != childNode.placeOrder()) {
                            layoutNode.invalidateZSortedChildren()
                            layoutNode.invalidateLayer()
                            // A child not placed this pass loses its placed state with its whole
                            // subtree. For example, a child at order 2 that is skipped ends at
                            // MAX_VALUE and is marked, while one placed again at order 2
                            // invalidates nothing. The lookahead delegate is read with !! whenever
                            // lookaheadActive is set.
                            if (childNode.placeOrder() == Integer.MAX_VALUE) {
                                if (childState.lookaheadActive) {
                                    val lookahead = childState.lookaheadPassDelegate!!
                                    lookahead.markNotPlaced(false)
                                }
                                childState.measurePassDelegate.markSubtreeNotPlaced()
                            }
                        }
                    }
                }
                run {
                    val mutableVector = layout.layoutNode.children()
                    val content = mutableVector.content
                    val size = mutableVector.size
                    for (index in 0 until size) {
                        val alignmentLines = (content[index] as LayoutNode).layoutState.measurePassDelegate.alignmentLines
                        alignmentLines.usedByParentLayout = false
                    }
                }
            }
                1->{
                    run { node.layoutState.outerCoordinator().measure(node.measureConstraints)}
                }
            else->{ run {
                val lookaheadDelegate = node.layoutState.outerCoordinator().lookaheadDelegate
                // Placement uses the lookahead delegate's scope when one exists, otherwise the
                // owner view's scope.
                val placementScope = lookaheadDelegate?.placementScope ?: (LayoutNodeOwners.requireOwner(node.layoutState.layoutNode) as OwnerView).placementScope
                val layerBlock = node.layerBlock
                if (layerBlock == null){
                    val zIndex = node.lastZIndex
                    val placeable = node.layoutState.outerCoordinator()
                    val position = node.lastPosition
                    // prepareForPlacement runs before placementOffset is read. The placeable goes
                    // to the last position plus that offset with the last z-index, so (10,20) plus
                    // (3,0) gives (13,20). The other branch differs only by passing the layer
                    // block.
                    PlacementScope.prepareForPlacement(placementScope, placeable)
                    val offset = placeable.placementOffset
                    placeable.placeAt(IntOffsets.plus(position, offset), zIndex, null)
                }else{
                    val zIndex = node.lastZIndex
                    val placeable = node.layoutState.outerCoordinator()
                    val position = node.lastPosition
                    PlacementScope.prepareForPlacement(placementScope, placeable)
                    val offset = placeable.placementOffset
                    placeable.placeAt(IntOffsets.plus(position, offset), zIndex, layerBlock)

                }
            }
            }

        }
    }
}
