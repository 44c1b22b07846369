/*
 * Draws the People tab as one scrolling column driven by remembered screen state: the filter
 * label, a Quake run counter, the selected person's id, the running mutual find with its seconds
 * left, and whether the add sheet is open. Matches are ranked from the vault state and narrowed by
 * the filter label. Each match row receives the selected-id state, and a selection that exists and
 * is not blocked brings up the person tiles. Starting a mutual find stores an expiry five minutes
 * ahead, and an effect counts the seconds down and clears the find at zero. The add-person sheet
 * sits outside the column and saves through the repository.
 */
package com.milezo.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.milezo.app.R
import com.milezo.app.data.MeuAssistantEngine
import com.milezo.app.data.MeuRepository
import com.milezo.app.data.MeuVaultState
import com.milezo.app.data.PersonEntity
import com.milezo.app.ui.components.MeuButton
import com.milezo.app.ui.components.MeuButtonSize
import com.milezo.app.ui.components.MeuButtonVariant
import com.milezo.app.ui.components.MeuHairlineRow
import com.milezo.app.ui.components.MeuIconActionButton
import com.milezo.app.ui.components.MeuOverline
import com.milezo.app.ui.components.MeuPackTile
import com.milezo.app.ui.components.MeuPackTileTone
import com.milezo.app.ui.components.MeuSheetHeader
import com.milezo.app.ui.components.MeuTextField
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuTheme

import kotlinx.coroutines.delay

/** A mutual find lasts five minutes. */
private const val MUTUAL_FIND_MS = 5 * 60_000L

/** Fast start, long settle: the sonar ring leaves quickly and fades out slowly. */
internal val SonarOutEasing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)

/**
 * People tab: the room of the active event ranked by Quake, filters, the selected person with a
 * private note, a running mutual find, blocked people and the add-person sheet.
 */
@Composable
fun PeopleScreen(
    state: MeuVaultState,
    repository: MeuRepository,
    onPickSystemContact: () -> Unit,
    onHandOff: (String, String) -> Unit,
    onOpenSpotlight: () -> Unit,
) {
    val c = MeuTheme.colors
    val haptic = LocalHapticFeedback.current
    // Starts at "All". The label is also the value matched when choosing shown matches.
    val selectedFilterLabel = remember { mutableStateOf("All") }
    // Passed to QuakeSonarSection and used as a remember key below, so every change reranks the
    // room.
    val quakeRunCount = remember { mutableIntStateOf(0) }
    // Null means nobody is selected.
    val selectedPersonId = remember { mutableStateOf<String?>(null) }
    val activeFind = remember { mutableStateOf<ActiveMutualFind?>(null) }
    val remainingSeconds = remember { mutableIntStateOf(0) }
    val showAddPersonSheet = remember { mutableStateOf(false) }

    // Each Quake run ranks the room again, as does any change to the vault.
    val rankedMatches = remember(state, quakeRunCount.intValue) { MeuAssistantEngine.rankQuakeMatches(state) }
    // Each filter pairs a label with a count, and "All" has a null count. Counts come from the
    // full ranking, so they stay the same whichever filter is chosen. Labels also serve as LazyRow
    // keys, so they must stay distinct.
    val filters = listOf(
        "All" to null,
        "Verified" to rankedMatches.count { it.person.verified },
        "Connected" to rankedMatches.count { it.person.connected },
    )
    // Any label other than the two named ones falls back to the full ranking.
    val shownMatches = when (selectedFilterLabel.value) {
        "Verified" -> rankedMatches.filter { it.person.verified }
        "Connected" -> rankedMatches.filter { it.person.connected }
        else -> rankedMatches
    }
    // A blocked person leaves the selection.
    val selectedPerson = state.people.firstOrNull { it.id == selectedPersonId.value && !it.blocked }
    // The draft starts again from the stored note for each person.
    val noteDraft = remember(selectedPerson?.id) { mutableStateOf(selectedPerson?.privateNotes.orEmpty()) }
    // Blocked people are listed separately at the bottom of the screen.
    val blockedPeople = state.people.filter { it.blocked }

    // Counts down from expiresAtMs once a second and ends the find at zero.
    val find = activeFind.value
    // Keyed on the find object, so starting a new find cancels the old countdown and begins again.
    // Setting the find to null ends the countdown.
    LaunchedEffect(find) {
        if (find == null) return@LaunchedEffect
        // Rounds up to whole seconds. 299,500ms left gives (299,500 + 999) / 1000 = 300, and 1ms
        // left gives 1. An expiry already past gives a negative number raised to 0, so the loop is
        // skipped and the find is cleared at once.
        remainingSeconds.intValue = ((find.expiresAtMs - System.currentTimeMillis() + 999) / 1000).toInt().coerceAtLeast(0)
        // After the first reading, the count drops by one per delay instead of reading the clock
        // again.
        while (remainingSeconds.intValue > 0) {
            delay(1000)
            remainingSeconds.intValue -= 1
        }
        // At zero the find is cleared, which hides its tile and restarts this effect with null,
        // which returns at once.
        activeFind.value = null
    }

    // The whole column scrolls, so the header, filters, tiles and list all move together.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.page)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("People", color = c.textPrimary, style = MeuTheme.type.headlineM)
                // Shows the active event's name, or "Your network" when no event is active.
                Text(state.activeEvent?.name ?: "Your network", color = c.textSecondary, style = MeuTheme.type.bodyS)
            }
            MeuIconActionButton(R.drawable.ic_meu_search, "Ask or search", onOpenSpotlight, emphasize = true)
        }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            ImportAndAddRow(onPickSystemContact, showAddPersonSheet)
        }

        // Keys come from each filter's label. Each chip gets its index, the filter list and the
        // selected-label state.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(
                filters.size,
                PeopleScreenKeyLookup({ (it as Pair<*, *>).first!! }, filters),
                PeopleScreenContentTypeLookup(PeopleScreenNoContentType, filters),
            ) { index ->
                PeopleScreenFilterChip(index, filters, selectedFilterLabel)
            }
        }

        QuakeSonarSection(rankedMatches, haptic, quakeRunCount)

        // Splits the remaining seconds into minutes and seconds; 299 seconds gives 4 and 59.
        if (find != null) {
            PeopleScreenActiveFindTile(
                find,
                c,
                remainingSeconds.intValue / 60,
                remainingSeconds.intValue % 60,
                activeFind,
                remainingSeconds,
            )
        }

        // A find captures the person's id, name and zone with an expiry of now plus five minutes.
        // Starting another replaces it and, through the effect key, restarts the countdown. The
        // intro draft is built from the profile and the person, then handed off with the person's
        // name.
        if (selectedPerson != null) {
            PeopleScreenPersonTiles(
                selectedPerson,
                c,
                noteDraft,
                repository,
                onStartFind = {
                    activeFind.value = ActiveMutualFind(
                        selectedPerson.id,
                        selectedPerson.name,
                        selectedPerson.zone,
                        System.currentTimeMillis() + MUTUAL_FIND_MS,
                    )
                },
                onDraftIntro = {
                    onHandOff(
                        selectedPerson.name,
                        MeuAssistantEngine.buildIntroDraft(state.profile, selectedPerson.name, selectedPerson),
                    )
                },
            )
        }

        when {
            // The checks run in order, so an empty ranking shows the empty-room tile whatever
            // filter is set. An empty filtered list shows the no-match tile.
            rankedMatches.isEmpty() -> EmptyRoomTile(c, showAddPersonSheet)
            shownMatches.isEmpty() -> PeopleScreenMeuPackTileContent(c)
            else -> MeuPackTile(tone = MeuPackTileTone.SURFACE) {
                shownMatches.forEach { match -> PersonMatchRow(match, selectedPersonId) }
            }
        }

        // The blocked tile appears only when at least one person is blocked, on the sunken tone.
        if (blockedPeople.isNotEmpty()) {
            MeuPackTile(tone = MeuPackTileTone.SUNKEN) {
                MeuOverline("BLOCKED", modifier = Modifier.padding(bottom = 6.dp))
                blockedPeople.forEach { person -> PeopleScreenHairlineRow(repository, person, c) }
            }
        }

        // Leaves 104dp plus the navigation bar inset clear at the bottom of the scroll.
        Spacer(Modifier.navigationBarsPadding().height(104.dp))
    }

    // The sheet is outside the scrolling column. Dismissing it, by saving or by swiping, removes
    // it from composition along with its field state.
    if (showAddPersonSheet.value) {
        AddPersonSheet(repository, onDismiss = { showAddPersonSheet.value = false })
    }
}

/** A tappable person row: name and subtitle at the start, a short label at the end. */
@Composable
internal fun PersonHairlineRow(
    person: PersonEntity,
    subtitle: String,
    trailingLabel: String,
    onTap: () -> Unit,
) {
    val c = MeuTheme.colors
    MeuHairlineRow(onClick = onTap) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the name column take the free width while the trailing label keeps
            // its own. The subtitle stays on one line and ends with an ellipsis.
            Column(modifier = Modifier.weight(1f).padding(end = 10.dp)) {
                Text(person.name, color = c.textPrimary, style = MeuTheme.type.titleS)
                Text(
                    subtitle,
                    color = c.textSecondary,
                    style = MeuTheme.type.bodyS,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(trailingLabel, color = c.goldText, style = MeuTheme.type.monoM)
        }
    }
}

/**
 * The Quake stage: a sonar ring that plays once per run, the count of ranked people and the run
 * button.
 */
@Composable
internal fun QuakeSonarStage(runCount: Int, matchCount: Int, onRunQuake: () -> Unit) {
    val c = MeuTheme.colors
    // Ring progress runs from 0 to 1 and drives both the ring's radius and its fade.
    val ring = remember { Animatable(0f) }
    // Keyed on runCount, so each new run snaps the ring to 0 and plays it again. With runCount 0
    // nothing plays.
    LaunchedEffect(runCount) {
        if (runCount > 0) {
            ring.snapTo(0f)
            PeopleScreenQuakeSonarRing(ring)
        }
    }
    MeuPackTile(tone = MeuPackTileTone.SURFACE) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Canvas(Modifier.size(56.dp)) {
                // r is half the shorter side, 28dp on the 56dp canvas, so the dot is 0.2r, or
                // 5.6dp. The ring grows from 0.2r to r as its alpha falls from 1 to 0. At progress
                // 0.5 it is 0.6r, 16.8dp, at half alpha.
                val r = size.minDimension / 2
                drawCircle(c.gold, radius = r * 0.2f)
                drawCircle(
                    c.gold.copy(alpha = 1f - ring.value),
                    radius = r * (0.2f + 0.8f * ring.value),
                    style = Stroke(2.dp.toPx()),
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                Text("Quake", color = c.textPrimary, style = MeuTheme.type.titleS)
                // Before any run this shows a prompt; after a run it shows the ranked count.
                Text(
                    if (runCount == 0) "Rank who fits what you look for and offer."
                    else "$matchCount ranked by shared interests",
                    color = c.textSecondary,
                    style = MeuTheme.type.bodyS,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        MeuButton("Run Quake", onRunQuake, variant = MeuButtonVariant.GOLD, size = MeuButtonSize.SM)
    }
}

/** Details of the selected person, with the intro draft, the mutual find and blocking. */
@Composable
internal fun ColumnScope.PeopleScreenPersonDetailsTile(
    person: PersonEntity,
    c: MeuColors,
    repo: MeuRepository,
    onStartFind: () -> Unit,
    onDraftIntro: () -> Unit,
) {
    Text(person.name, color = c.textPrimary, style = MeuTheme.type.titleM)
    // Role and company are joined with " · " and blank parts are dropped. A role "Designer" with a
    // blank company gives "Designer", and both blank give an empty line.
    Text(
        listOf(person.role, person.company).filter { it.isNotBlank() }.joinToString(" · "),
        color = c.textSecondary,
        style = MeuTheme.type.bodyS,
    )
    // Zone, looking-for and offering lines appear only when they are not blank.
    if (person.zone.isNotBlank()) Text(person.zone, color = c.textTertiary, style = MeuTheme.type.bodyS)
    if (person.lookingFor.isNotBlank()) Text("Looking for: ${person.lookingFor}", color = c.textPrimary, style = MeuTheme.type.bodyS)
    if (person.offering.isNotBlank()) Text("Offering: ${person.offering}", color = c.textPrimary, style = MeuTheme.type.bodyS)
    Spacer(Modifier.height(10.dp))
    // Both buttons take weight(1f), so they split the row evenly.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        MeuButton("Draft Intro", onDraftIntro, Modifier.weight(1f), variant = MeuButtonVariant.PRIMARY, size = MeuButtonSize.SM)
        MeuButton("Mutual Find", onStartFind, Modifier.weight(1f), variant = MeuButtonVariant.SECONDARY, size = MeuButtonSize.SM)
    }
    // Blocks through the repository. Once the stored person is marked blocked, the selection
    // lookup in PeopleScreen drops them, these tiles disappear, and the person shows in the
    // blocked list.
    MeuButton("Block", { repo.blockPerson(person.id) }, variant = MeuButtonVariant.GHOST, size = MeuButtonSize.SM)
}

/** Body of the surface tile shown when a filter leaves nobody. */
@Composable
internal fun PeopleScreenPackTileBody(colors: MeuColors) {
    NoMatchingPeopleContent(colors)
}

/** Adds a person by hand; a name is required, the rest may stay blank. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddPersonSheet(repository: MeuRepository, onDismiss: () -> Unit) {
    val c = MeuTheme.colors
    // The sheet opens fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The fields are remembered inside the sheet, so closing it drops the draft and reopening
    // starts blank.
    var name by remember { mutableStateOf("") }
    var role by remember { mutableStateOf("") }
    var company by remember { mutableStateOf("") }
    var lookingFor by remember { mutableStateOf("") }
    var offering by remember { mutableStateOf("") }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = c.page,
        contentColor = c.textPrimary,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
    ) {
        // imePadding and the scroll keep the lower fields and the save button reachable above the
        // keyboard.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            MeuSheetHeader("Add person", "Saved privately on this phone.")
            // The placeholder is only a hint; the value starts empty.
            MeuTextField(label = "Name", value = name, onValueChange = { name = it }, placeholder = "Sara Mendes")
            MeuTextField(label = "Role", value = role, onValueChange = { role = it }, placeholder = "Product Designer")
            MeuTextField(label = "Company", value = company, onValueChange = { company = it }, placeholder = "Atelier Sol")
            MeuTextField(label = "Looking for", value = lookingFor, onValueChange = { lookingFor = it }, placeholder = "running buddies, design feedback")
            MeuTextField(label = "Offering", value = offering, onValueChange = { offering = it }, placeholder = "warm intros, coffee spots")
            MeuButton(
                "Save Person",
                {
                    // With a blank name the tap does nothing and the sheet stays open. The other
                    // fields are passed as typed, untrimmed, and may be blank.
                    if (name.isNotBlank()) {
                        repository.addPerson(name, role, company, lookingFor = lookingFor, offering = offering)
                        onDismiss()
                    }
                },
                variant = MeuButtonVariant.PRIMARY,
                size = MeuButtonSize.MD,
            )
        }
    }
}
