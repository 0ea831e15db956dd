/*
 * Shared Compose pieces for the app's root screen and settings pages. A saved comma-separated tab
 * order is parsed into MenuTab values. Glass tab bars split that order into a fixed primary row
 * plus a "更多" toggle that reveals the remaining tabs above it. A draggable floating add button
 * keeps its pixel offset inside its container and reports moves through callbacks, and a toast
 * host shows each new message for two seconds. Selection, expansion and saved offsets come in as
 * parameters and go back out through callbacks, so the caller owns that state while live drag
 * offsets and animation state are remembered here.
 */
package com.evveza.itodo.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evveza.itodo.ui.theme.LocalGlassColors
import com.evveza.itodo.ui.theme.glassPanel
import com.evveza.itodo.ui.theme.Neon
import dev.chrisbanes.haze.HazeState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Fallback order of all nine tabs, used whenever a saved order yields no known tab.
 */
val DefaultMenuOrder: List<MenuTab> = listOf(
    MenuTab.TASKS, MenuTab.CALENDAR, MenuTab.EISENHOWER, MenuTab.FOCUS,
    MenuTab.HABITS, MenuTab.TIMETABLE, MenuTab.STATS, MenuTab.ANNIVERSARY,
    MenuTab.SETTINGS,
)

/**
 * Names the caller left out are omitted from the bar. Example: " stats,tasks,foo,tasks" yields
 * [STATS, TASKS].
 */
fun parseMenuOrder(raw: String): List<MenuTab> {
    // Each piece is trimmed before lookup, and pieces that MenuTab.from does not recognise are
    // dropped by mapNotNull rather than failing the parse.
    val parsed = raw.split(",").mapNotNull { MenuTab.from(it.trim()) }
    // Result order follows the saved order in raw, and repeated names collapse to one entry.
    val ordered = parsed.distinct()
    // If nothing survives, for example "foo,bar", the default order is returned, so the bar never
    // renders with zero tabs.
    return if (ordered.isEmpty()) DefaultMenuOrder else ordered
}

/**
 * Tab bar driven by a plain list: the first PRIMARY_COUNT tabs sit in the bottom row, and the rest
 * appear in an animated row above it while expanded is true. The onWidthChange parameter has a
 * no-op default.
 */
@Composable
fun GlassTabBar(
    tabs: List<MenuTab>,
    selected: MenuTab,
    onSelect: (MenuTab) -> Unit,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onWidthChange: (Dp) -> Unit = {},
    modifier: Modifier = Modifier,
    state: HazeState? = null,
) {
    // take and drop split at the same index, so every tab lands in exactly one group; a list no
    // longer than PRIMARY_COUNT leaves secondary empty.
    val primary = tabs.take(MenuTab.PRIMARY_COUNT)
    val secondary = tabs.drop(MenuTab.PRIMARY_COUNT)
    // True only when the selected tab is hidden in the overflow group, which lets the "更多" item
    // show as selected while its tab is out of sight.
    val inMoreGroup = !primary.contains(selected) && secondary.contains(selected)

    val shape = RoundedCornerShape(22.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .navigationBarsPadding()
            .padding(bottom = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The shadow is applied before glassPanel so it follows the same rounded shape as the
        // glass surface around both rows.
        Column(
            modifier = Modifier
                .shadow(elevation = 12.dp, shape = shape)
                .glassPanel(state, shape),
            horizontalAlignment = Alignment.Start,
        ) {
            // Expanding takes 180 ms and collapsing 150 ms, with fade and height animations
            // running together.
            AnimatedVisibility(
                visible = expanded,
                enter = fadeIn(
                    tween(durationMillis = 180)
                ) + expandVertically(
                    tween(durationMillis = 180)
                ),
                exit = fadeOut(
                    tween(durationMillis = 150)
                ) + shrinkVertically(
                    tween(durationMillis = 150)
                ),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(
                        -4.dp,
                        Alignment.CenterHorizontally
                    ),
                    verticalAlignment = Alignment.Top,
                ) {
                    secondary.forEach { tab ->
                        TabItem(
                            tab = tab,
                            selected = tab == selected,
                            isSecondLine = false,
                            onClick = onSelect,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }

            // The primary row is composed after the overflow row, so it stays at the bottom and
            // the expansion grows upward.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                primary.forEach { tab ->
                    TabItem(
                        tab = tab,
                        selected = tab == selected,
                        isSecondLine = false,
                        onClick = onSelect,
                        modifier = Modifier.weight(1f),
                    )
                }
                // The toggle only exists when there are overflow tabs; tapping it flips expanded
                // through the caller instead of changing local state.
                if (secondary.isNotEmpty()) {
                    TabItem(
                        title = "更多",
                        icon = Icons.Rounded.DragHandle,
                        selected = inMoreGroup,
                        onSelect = { onExpandedChange(!expanded) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/**
 * 根界面的标签栏：前 [MenuTab.PRIMARY_COUNT] 个页签 + "更多"，其余页签在上方展开行
 * （[GlassTabBarRestContent]），展开行的高度经 onHeightChange 报给调用方（添加按钮随之上移）。
 */
@Composable
fun GlassTabBar(
    order: List<MenuTab>,
    selected: MenuTab,
    onSelect: (MenuTab) -> Unit,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onHeightChange: (Dp) -> Unit,
    glassState: HazeState,
    modifier: Modifier = Modifier,
) {
    // Density is read here and handed to the rest content so it can convert measured sizes for
    // onHeightChange.
    val density = LocalDensity.current
    val primary = order.take(MenuTab.PRIMARY_COUNT)
    val rest = order.drop(MenuTab.PRIMARY_COUNT)
    val shape = RoundedCornerShape(22.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .navigationBarsPadding()
            .padding(bottom = 10.dp)
            .shadow(elevation = 12.dp, shape = shape)
            .glassPanel(glassState, shape),
    ) {
        // Requiring a non-empty rest keeps an expanded flag from opening an empty panel.
        AnimatedVisibility(
            visible = expanded && rest.isNotEmpty(),
            enter = fadeIn(tween(durationMillis = 180)) + expandVertically(tween(durationMillis = 180)),
            exit = fadeOut(tween(durationMillis = 150)) + shrinkVertically(tween(durationMillis = 150)),
        ) {
            // The overflow tabs, the selection, the expanded flag, density and the height callback
            // are all passed straight through.
            GlassTabBarRestContent(rest, selected, onSelect, expanded, density, onHeightChange)
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            primary.forEach { tab ->
                TabItem(tab = tab, selected = tab == selected, onClick = onSelect, modifier = Modifier.weight(1f))
            }
            if (rest.isNotEmpty()) {
                TabItem(
                    title = "更多",
                    icon = Icons.Rounded.DragHandle,
                    selected = selected in rest,
                    onSelect = { onExpandedChange(!expanded) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Adapter from a MenuTab to the generic item: it takes title and icon from the tab and binds the
 * click to that tab. isSecondLine becomes the compact flag.
 */
@Composable
internal fun TabItem(
    tab: MenuTab,
    selected: Boolean,
    onClick: (MenuTab) -> Unit,
    isSecondLine: Boolean = false,
    modifier: Modifier = Modifier,
) {
    TabItem(
        title = tab.title,
        icon = tab.icon,
        selected = selected,
        onSelect = { onClick(tab) },
        compact = isSecondLine,
        modifier = modifier,
    )
}

/**
 * Generic pill-shaped tab button. Selection changes the background to the glass pill colour, the
 * tint to Neon and the weight to SemiBold; unselected items are transparent with the surface
 * colour at 55% alpha.
 */
@Composable
private fun TabItem(
    title: String,
    icon: ImageVector,
    selected: Boolean,
    onSelect: () -> Unit,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val glass = LocalGlassColors.current
    val bg = if (selected) glass.pill else Color.Transparent
    val color = if (selected) Neon else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
    // Clipping before background and clickable rounds both the pill and the ripple. Padding after
    // clickable makes the padded area part of the tap target. Compact mode trims vertical padding
    // from 8dp to 6dp.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .clickable(onClick = onSelect)
            .padding(horizontal = 8.dp, vertical = if (compact) 6.dp else 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The title doubles as the icon's content description, so screen readers announce the tab
        // name.
        Icon(
            imageVector = icon,
            contentDescription = title,
            modifier = Modifier.size(20.dp),
            tint = color,
        )
        // maxLines = 1 keeps long titles from wrapping, so every item in a row keeps the same
        // height.
        Text(
            text = title,
            color = color,
            fontSize = 10.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/**
 * Draggable add button whose top-left offset is measured in pixels from the container's top-left
 * corner. Each drag step is clamped to the container and reported through onOffsetChange.
 */
@Composable
fun FloatingAddButton(
    visible: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    width: Dp = 110.dp,
    initialOffsetX: Float = 0f,
    initialOffsetY: Float = 0f,
    onOffsetChange: ((Float, Float) -> Unit)? = null,
    state: HazeState? = null,
) {
    // X is an Animatable so it can be snapped from a coroutine, while Y is plain float state
    // written synchronously. Both are remembered outside AnimatedVisibility, so hiding the button
    // keeps its position.
    val offsetX = remember { Animatable(initialOffsetX) }
    val offsetY = remember { mutableFloatStateOf(initialOffsetY) }
    // Keyed on the initial offsets, so a restored position arriving after the first composition is
    // applied. A pair of zeros is skipped, which keeps the current position.
    LaunchedEffect(initialOffsetX, initialOffsetY) {
        if (initialOffsetX != 0f || initialOffsetY != 0f) {
            offsetX.snapTo(initialOffsetX)
            offsetY.floatValue = initialOffsetY
        }
    }
    val scope = rememberCoroutineScope()
    val parentSize = remember {
        mutableStateOf(IntSize.Zero)
    }
    // Drives both the scale-up spring and the deeper shadow while a drag is in progress.
    val isDragging = remember { mutableStateOf(false) }

    // Enter and exit slide by the content's full height, so the button moves in from below and
    // back out below.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier.onGloballyPositioned { coords ->
            coords.parentCoordinates?.let { parent ->
                parentSize.value = parent.size
            }
        },
        enter = fadeIn() + slideInVertically { it },
        exit = fadeOut() + slideOutVertically { it },
    ) {
        BoxWithConstraints {
            // Horizontal bound is the container width minus the button width, in pixels like the
            // offsets. Example at density 1: 360 - 110 leaves 0..250, and 0 if the button is wider.
            val density = LocalDensity.current
            val maxOffsetWidth = with(density) { (maxWidth - width).toPx() }.coerceAtLeast(0f)
            val buttonHeightDp = 96.dp
            // The vertical bound uses the fixed 96dp column height; at density 1 in a 600dp tall
            // container the range is 0..504.
            val maxOffsetHeight = with(density) { (maxHeight - buttonHeightDp).toPx() }.coerceAtLeast(0f)
            // Clamping on every read keeps the button inside the container after it shrinks, even
            // while the stored offset is still larger.
            val clampedX = offsetX.value.coerceIn(0f, maxOffsetWidth)
            val clampedY = offsetY.floatValue.coerceIn(0f, maxOffsetHeight)

            // Scales the button up while it is being dragged
            val scale = remember { Animatable(1f) }
            // Restarts on each change of the drag flag and springs between 1.15 and 1, so a
            // release mid-animation turns back smoothly.
            LaunchedEffect(isDragging.value) {
                scale.animateTo(
                    targetValue = if (isDragging.value) 1.15f else 1f,
                    animationSpec = spring(
                        dampingRatio = Spring.DampingRatioLowBouncy,
                        stiffness = Spring.StiffnessLow
                    )
                )
            }
            
            // absoluteOffset ignores layout direction, so positive x always moves right, matching
            // the drag deltas. The lambda form reads the offsets during placement.
            Column(
                modifier = Modifier
                    .absoluteOffset { IntOffset(clampedX.roundToInt(), clampedY.roundToInt()) }
                    .width(width)
                    .height(buttonHeightDp)
                    .graphicsLayer {
                        // Scaling in the graphics layer enlarges the drawn button without changing
                        // its measured size, so neighbours do not move during a drag.
                        scaleX = scale.value
                        scaleY = scale.value
                    },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val shape = RoundedCornerShape(16.dp)
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .shadow(
                            elevation = if (isDragging.value) 16.dp else 6.dp, 
                            shape = shape, 
                            clip = false
                        )
                        .glassPanel(state, shape)
                        .pointerInput(maxOffsetWidth, maxOffsetHeight) {
                            // Drag handling sits before clickable in the chain, and consuming each
                            // move keeps a drag from also counting as a tap. Restarted when the
                            // bounds change, so a drag never clamps to stale ones.
                            var lastX = offsetX.value
                            // Each delta is added to the stored offset and clamped at once, so
                            // moving back from past an edge resumes immediately. Example: x 240
                            // with a 250 limit plus 30 gives 250.
                            detectDragGestures(
                                onDragStart = { 
                                    isDragging.value = true
                                },
                                onDrag = { change, dragAmount ->
                                    change.consume()
                                    val newX = offsetX.value + dragAmount.x
                                    val newY = offsetY.floatValue + dragAmount.y
                                    val clampedNewX = newX.coerceIn(0f, maxOffsetWidth)
                                    val clampedNewY = newY.coerceIn(0f, maxOffsetHeight)
                                    
                                    scope.launch {
                                        // The snap runs asynchronously, so the callbacks are
                                        // given the clamped values directly instead of reading
                                        // offsetX back.
                                        offsetX.snapTo(clampedNewX)
                                    }
                                    lastX = clampedNewX
                                    offsetY.floatValue = clampedNewY
                                    onOffsetChange?.invoke(clampedNewX, clampedNewY)
                                },
                                onDragEnd = {
                                    isDragging.value = false
                                    onOffsetChange?.invoke(lastX, offsetY.floatValue)
                                },
                                onDragCancel = { isDragging.value = false },
                            )
                        }
                        .clickable(onClick = onClick),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Rounded.Add,
                        null,
                        tint = Neon,
                        modifier = Modifier.size(26.dp),
                    )
                }
                // The "添加" label sits 4dp under the glass square inside the 96dp column.
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "添加",
                    color = Neon,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * 根界面的悬浮添加按钮（[FloatingAddButtonContent]）：距底部 bottomDp，右下角起按
 * (horizontalPx, verticalPx) 像素偏移；拖动结束时 onDragEnd 报告吸边后的偏移。
 */
@Composable
fun FloatingAddButton(
    visible: Boolean,
    onClick: () -> Unit,
    bottomDp: Dp,
    horizontalPx: Float,
    verticalPx: Float,
    onDragEnd: (Float, Float) -> Unit,
    glassState: HazeState,
    modifier: Modifier = Modifier,
) {
    // Position state lives here, outside AnimatedVisibility, so it survives the content leaving
    // composition while the button is hidden.
    val animX = remember { Animatable(horizontalPx) }
    val offsetY = remember { mutableFloatStateOf(verticalPx) }
    // The saved offset arrives after the first frame; the echo of a drag end (already the target)
    // leaves the snap animation running.
    LaunchedEffect(horizontalPx, verticalPx) {
        // Comparing with targetValue rather than value lets an in-flight animation to the same
        // spot finish instead of jumping.
        if (animX.targetValue != horizontalPx) animX.snapTo(horizontalPx)
        offsetY.floatValue = verticalPx
    }
    val scope = rememberCoroutineScope()
    val dragging = remember { mutableStateOf(false) }
    // Filled with the size of the parent layout on every layout pass, then handed to the content
    // so it can work out bounds.
    val containerSize = remember { mutableStateOf(IntSize.Zero) }
    AnimatedVisibility(
        visible = visible,
        modifier = modifier.onGloballyPositioned { coords ->
            coords.parentLayoutCoordinates?.let { containerSize.value = it.size }
        },
        enter = fadeIn() + slideInVertically { it },
        exit = fadeOut() + slideOutVertically { it },
    ) {
        // All state holders are passed as objects rather than values, so the content reads and
        // writes the same state that survives hiding.
        FloatingAddButtonContent(bottomDp, animX, offsetY, glassState, onClick, onDragEnd, scope, dragging, containerSize)
    }
}

/**
 * Pops a Neon pill down from the top for each non-null message. The caller only supplies the
 * latest text; timing is handled here.
 */
@Composable
fun ToastHost(message: String?, modifier: Modifier = Modifier) {
    // Message currently on screen; cleared two seconds after a new message arrives.
    val internalMessage = remember { mutableStateOf<String?>(null) }

    // A new key cancels the previous effect and its delay, so the latest message always gets the
    // full two seconds. Repeating an equal string does not restart the timer.
    LaunchedEffect(message) {
        if (message != null) {
            internalMessage.value = message
            delay(2000)
            internalMessage.value = null
        }
    }

    AnimatedVisibility(
        visible = internalMessage.value != null,
        modifier = modifier,
        enter = slideInVertically(tween(200)) { -it } + fadeIn(),
        exit = slideOutVertically(tween(200)) { -it } + fadeOut(),
    ) {
        Surface(shape = RoundedCornerShape(20.dp), color = Neon, shadowElevation = 6.dp) {
            // The state holder itself is passed, not its current value.
            ToastMessageText(internalMessage)
        }
    }
}

/**
 * Small semibold caption in the muted surface colour, with 6dp of space beneath it before the
 * field it labels.
 */
@Composable
fun FormLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier.padding(bottom = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Rounded surface card with a 1dp outline at 40% alpha. Content goes into a full-width,
 * start-aligned column so rows inside can stretch edge to edge.
 */
@Composable
fun SectionCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(
            1.dp,
            MaterialTheme.colorScheme.outline.copy(alpha = 0.4f),
        ),
    ) {
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start, content = content)
    }
}

/**
 * One settings line: the title fills the spare width, then an optional subtitle, then an optional
 * trailing slot at the end. Destructive rows draw the title in the error colour.
 */
@Composable
fun SettingsRow(
    title: String,
    subtitle: String? = null,
    destructive: Boolean = false,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // A row with only a trailing slot still counts as clickable, but tapping it does nothing
    // unless onClick is set.
    val clickable = onClick != null || trailing != null
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = clickable) { onClick?.invoke() }
            .padding(horizontal = 16.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 on the title pushes the subtitle and trailing content to the end of the row.
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = if (destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp,
        )
        if (subtitle != null) {
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
        }
        trailing?.invoke()
    }
}
