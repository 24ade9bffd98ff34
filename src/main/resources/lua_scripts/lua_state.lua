-- The state main returns each frame and gets back as input.state on the next one. The host keeps
-- it as plain maps and lists, so it holds only strings, numbers, booleans and tables.
local LuaState = {}

-- area_cards: area key -> the labels that area showed last (kept across a new game, so cards
-- still lying on the table from the last game are not counted again).
-- player_init_hands: the own hand as dealt; played_cards: seat -> the plays of this game.
function LuaState.new(area_cards)
  return {
    game_started = false,
    player_init_hands = {},
    area_cards = area_cards or {},
    played_cards = {},
  }
end

-- A missing or empty state (first frame, or the game was reset by hand) starts afresh.
function LuaState.load(saved)
  if type(saved) ~= "table" or next(saved) == nil then
    return LuaState.new()
  end
  local state = LuaState.new(saved.area_cards)
  state.game_started = saved.game_started == true
  state.player_init_hands = saved.player_init_hands or {}
  state.played_cards = saved.played_cards or {}
  return state
end

function LuaState.reset_game(state)
  return LuaState.new(state.area_cards)
end

-- Whether any seat has played in this game.
function LuaState.has_plays(state)
  for _, plays in pairs(state.played_cards) do
    if #plays > 0 then
      return true
    end
  end
  return false
end
