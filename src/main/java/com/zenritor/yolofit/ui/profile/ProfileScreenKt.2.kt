package com.zenritor.yolofit.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenritor.yolofit.data.model.UserProfile

// The profile screen's scrollable form: the nickname, date of birth, gender and
// height rows inside a card, plus the optional error message.
@Composable
fun ProfileScreenContent(
    paddingValues: PaddingValues,
    isEmbedded: Boolean,
    profile: UserProfile?,
    avatarPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    errorMessage: String?,
    localAvatarBitmapState: MutableState<Bitmap?>,
    isUploadingAvatarState: MutableState<Boolean>,
    nicknameInputState: MutableState<String>,
    heightCmInputState: MutableState<String>,
    genderInputState: MutableState<String>,
    birthDateInputState: MutableState<Long?>,
    onSaveProfile: (String, String, String, Long?, Context) -> Unit,
    context: Context,
    isEditingNicknameState: MutableState<Boolean>,
    localErrorState: MutableState<String?>,
    showBirthDatePickerState: MutableState<Boolean>,
    showGenderPickerState: MutableState<Boolean>,
    showHeightPickerState: MutableState<Boolean>,
    innerPadding: PaddingValues
) {
    // The delegated vars write straight back into the caller's MutableState objects, so edits made
    // here stay visible to the caller and outlive this composable's recompositions.
    val localAvatarBitmap by localAvatarBitmapState
    val isUploadingAvatar by isUploadingAvatarState
    var nicknameInput by nicknameInputState
    val heightCmInput by heightCmInputState
    val genderInput by genderInputState
    val birthDateInput by birthDateInputState
    var isEditingNickname by isEditingNicknameState
    var localError by localErrorState
    var showBirthDatePicker by showBirthDatePickerState
    var showGenderPicker by showGenderPickerState
    var showHeightPicker by showHeightPickerState

                        // Both paddingValues and innerPadding are applied before verticalScroll,
                        // so neither inset scrolls. The padding after it sits inside the scrolled
                        // content, with 12dp vertical when embedded and 24dp otherwise.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(paddingValues)
                                .padding(innerPadding)
                                .verticalScroll(rememberScrollState())
                                .padding(horizontal = 16.dp, vertical = if (isEmbedded) 12.dp else 24.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            // The heading and the explanatory text appear only on the standalone
                            // screen. The embedded form starts directly with the avatar.
                            if (!isEmbedded) {
                                Text(
                                    "Tell us about yourself",
                                    style = MaterialTheme.typography.headlineMedium,
                                    color = Color(0xFF1A1A1A)
                                )
                                Text(
                                    "Your profile helps us calculate body metrics accurately. Please enter the most accurate information you can.",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = Color(0xFF8E8E93)
                                )
                            }

                            val launchAvatarPicker = remember(avatarPickerLauncher) {
                                {
                                    avatarPickerLauncher.launch("image/*")
                                }
                            }
                            // With no profile loaded, the avatar URL is null. The locally picked
                            // bitmap and the upload flag are passed in alongside it.
                            AvatarSection(
                                profile?.avatarUrl,
                                localAvatarBitmap,
                                isUploadingAvatar,
                                launchAvatarPicker
                            )

                            // Arrangement.spacedBy also puts 16dp on each side of this spacer, so
                            // the gap between the avatar and the card is 16 + 4 + 16 = 36dp.
                            Spacer(modifier = Modifier.height(4.dp))

                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(18.dp))
                                    .background(Color.White)
                                    .shadow(
                                        elevation = 8.dp,
                                        shape = RoundedCornerShape(18.dp),
                                        ambientColor = Color.Black.copy(alpha = 0.06f),
                                        spotColor = Color.Black.copy(alpha = 0.06f)
                                    ),
                                verticalArrangement = Arrangement.Top
                            ) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 62.dp)
                                        .padding(horizontal = 16.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text("Nickname", fontWeight = FontWeight.Medium)
                                    // The weighted spacer takes whatever width is left, which
                                    // pushes the value and the icon to the row's end.
                                    Spacer(Modifier.weight(1f))
                                    if (isEditingNickname) {
                                        // The Row measures this field before the weighted spacer,
                                        // so it takes 55% of the width still free after the label.
                                        OutlinedTextField(
                                            value = nicknameInput,
                                            onValueChange = { nicknameInput = it },
                                            modifier = Modifier
                                                .fillMaxWidth(0.55f)
                                                .heightIn(min = 40.dp),
                                            singleLine = true
                                        )
                                    } else {
                                        // isBlank treats whitespace-only input as empty too, so "
                                        // " also shows a grey "Not set".
                                        Text(
                                            text = nicknameInput.ifBlank { "Not set" },
                                            color = if (nicknameInput.isBlank()) Color(0xFF8E8E93) else Color(0xFF1A1A1A),
                                            fontWeight = FontWeight.Medium
                                        )
                                    }
                                    Spacer(Modifier.size(8.dp))
                                    IconButton(
                                        onClick = {
                                            // Leaving edit mode saves the current inputs
                                            if (isEditingNickname) {
                                                // The error is cleared before the save call rather
                                                // than after it. Clearing it afterwards could wipe
                                                // an error the save sets on its own.
                                                localError = null
                                                // All four inputs are saved together, not just the
                                                // nickname, and the raw height string is passed even
                                                // when it isn't a number. This runs before the flag
                                                // flips, so only leaving edit mode saves. Entering
                                                // it never does.
                                                onSaveProfile(nicknameInput, heightCmInput, genderInput, birthDateInput, context)
                                            }
                                            isEditingNickname = !isEditingNickname
                                        }
                                    ) {
                                        Icon(
                                            imageVector = if (isEditingNickname) Icons.Default.Check else Icons.Default.Edit,
                                            contentDescription = null
                                        )
                                    }
                                }

                                // The 16dp inset matches the rows' horizontal padding, so each
                                // divider lines up with the row text.
                                HorizontalDivider(
                                    modifier = Modifier.padding(horizontal = 16.dp),
                                    thickness = 0.8.dp,
                                    color = Color(0xFFEDEDF2)
                                )

                                // This only sets the flag. Nothing in this composable draws the
                                // picker, and the same holds for the gender and height rows below.
                                val openBirthDatePicker = remember {
                                    {
                                        showBirthDatePicker = true
                                    }
                                }
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 62.dp)
                                        .clickable(onClick = openBirthDatePicker)
                                        .padding(horizontal = 16.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text("Date of Birth", fontWeight = FontWeight.Medium)
                                    Spacer(Modifier.weight(1f))
                                    // birthDateInput stays null until a date is chosen, and null
                                    // is passed through as is.
                                    Text(
                                        formatBirthDateDisplay(birthDateInput),
                                        color = Color(0xFF1A1A1A)
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    Icon(
                                        imageVector = Icons.Default.ChevronRight,
                                        contentDescription = null,
                                        tint = Color(0xFF8E8E93)
                                    )
                                }

                                HorizontalDivider(
                                    modifier = Modifier.padding(horizontal = 16.dp),
                                    thickness = 0.8.dp,
                                    color = Color(0xFFEDEDF2)
                                )

                                val openGenderPicker = remember {
                                    {
                                        showGenderPicker = true
                                    }
                                }
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 62.dp)
                                        .clickable(onClick = openGenderPicker)
                                        .padding(horizontal = 16.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text("Gender", fontWeight = FontWeight.Medium)
                                    Spacer(Modifier.weight(1f))
                                    Text(
                                        genderLabel(genderInput),
                                        color = Color(0xFF1A1A1A)
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    Icon(
                                        imageVector = Icons.Default.ChevronRight,
                                        contentDescription = null,
                                        tint = Color(0xFF8E8E93)
                                    )
                                }

                                HorizontalDivider(
                                    modifier = Modifier.padding(horizontal = 16.dp),
                                    thickness = 0.8.dp,
                                    color = Color(0xFFEDEDF2)
                                )

                                val openHeightPicker = remember {
                                    {
                                        showHeightPicker = true
                                    }
                                }
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 62.dp)
                                        .clickable(onClick = openHeightPicker)
                                        .padding(horizontal = 16.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text("Height", fontWeight = FontWeight.Medium)
                                    Spacer(Modifier.weight(1f))
                                    // toIntOrNull does not trim and rejects decimals. "", "abc", "
                                    // 180" and "180.5" all give null, and the row then shows
                                    // formatHeightDisplay(170). heightCmInput itself is not
                                    // changed, so that 170 is display-only and is never saved.
                                    val parsedHeightCm = heightCmInput.toIntOrNull()
                                    Text(
                                        formatHeightDisplay(parsedHeightCm ?: 170),
                                        color = Color(0xFF1A1A1A)
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    Icon(
                                        imageVector = Icons.Default.ChevronRight,
                                        contentDescription = null,
                                        tint = Color(0xFF8E8E93)
                                    )
                                }
                            }

                            // Only the caller's errorMessage is drawn here. This text sits below
                            // the card and is left out when the message is null.
                            if (errorMessage != null) {
                                Text(
                                    errorMessage,
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }

                        }
}
